/*
 * Carries one received message for display: original and translated text, sender and optional
 * group details, avatar URLs, a voice flag with nullable sttText, and creation time.
 */
package com.drarevo.app.data.api

data class IncomingTranslationItem(
    val id: String,
    val conversationId: String,
    val gatewayId: String = "",
    val senderLabel: String,
    val senderName: String? = null,
    val conversationAvatarUrl: String? = null,
    val senderAvatarUrl: String? = null,
    val isGroup: Boolean = false,
    val groupName: String? = null,
    val originalText: String,
    val translatedText: String,
    val sttText: String?,
    val isVoice: Boolean,
    val createdAt: String
)
