package com.drarevo.app.data.local.entity

/**
 * Equality covers every field; an omitted gatewayId becomes an empty string, and omitted sender
 * and avatar fields become null.
 */
data class LiteTranslationEntity(
    val id: String,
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
