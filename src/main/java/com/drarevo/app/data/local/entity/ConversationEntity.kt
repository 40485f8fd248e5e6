package com.drarevo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table "conversations", one row per string id. The Kotlin defaults below only apply when
 * building the object in code; they are not SQL column defaults.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val gatewayId: String,
    val gatewayName: String,
    val contactId: String?,
    val contactPhone: String?,
    val contactName: String?,
    val contactAvatarUrl: String?,
    val contactLanguage: String?,
    val conversationLanguage: String?,
    val status: String,
    val lastMessageAt: String?,
    val lastMessagePreview: String?,
    val unreadCount: Int,
    val channel: String,
    val isAiActive: Boolean = false,
    val isHandoffActive: Boolean = false,
    val aiMode: String = "DEFAULT",
    val type: String = "PERSONAL",
    val groupJid: String? = null,
    val groupName: String? = null,
    val keywords: String = "",
    val monitoringEnabled: Boolean = false,
    val isAutoTranslate: Boolean = false,
    val lastMessageJson: String? = null,
    val isSecret: Boolean = false
)
