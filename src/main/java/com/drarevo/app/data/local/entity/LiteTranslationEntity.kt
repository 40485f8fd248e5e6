/*
 * Room row for the lite_translations table, pairing original and translated text with sender and
 * conversation details.
 */
package com.drarevo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by id; sttText, though nullable, has no default, so callers must pass it
 * explicitly.
 */
@Entity(tableName = "lite_translations")
data class LiteTranslationEntity(
    @PrimaryKey val id: String,
    val gatewayId: String = "",
    val conversationId: String,
    val senderLabel: String,
    val senderName: String? = null,
    val conversationAvatarUrl: String? = null,
    val senderAvatarUrl: String? = null,
    val isGroup: Boolean = false,
    val originalText: String,
    val translatedText: String,
    val sttText: String?,
    val isVoice: Boolean,
    val createdAt: String
)
