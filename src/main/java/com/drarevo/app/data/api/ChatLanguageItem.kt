package com.drarevo.app.data.api

/**
 * Both translation flags have no default and must always be passed; avatar, group and language may
 * be omitted.
 */
data class ChatLanguageItem(
    val conversationId: String,
    val contactName: String,
    val avatarUrl: String? = null,
    val isGroup: Boolean = false,
    val language: String? = null,
    val isAutoTranslate: Boolean,
    val outgoingTranslationEnabled: Boolean,
    // Per-chat opt-in for speech-to-text on incoming messages; on by default.
    val incomingSttEnabled: Boolean = true
)
