package com.drarevo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Equality spans every field, so two messages with the same id but different status or reactions
 * compare unequal. Every nullable field defaults to null.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val direction: String,
    val text: String? = null,
    val textTranslated: String? = null,
    val sourceLang: String? = null,
    val sttText: String? = null,
    val mediaType: String? = null,
    val status: String,
    val timestamp: String,
    val senderName: String? = null,
    val reactions: String? = null,
    val mediaUrl: String? = null,
    val mediaSize: Int? = null,
    val fileName: String? = null,
    val clientMsgId: String? = null,
    val mediaDuration: Int? = null,
    val catalogMetaJson: String? = null  // Catalog card metadata as JSON
)
