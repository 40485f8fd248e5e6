/*
 * Carries a message id and an optional target language, null unless set.
 */
package com.drarevo.app.data.api

data class TranslateMessageRequest(
    val messageId: String,
    val targetLang: String? = null
)
