package com.drarevo.app.data.api

// Voice message request
data class SendVoiceRequest(
    val audioBase64: String,
    val sourceLanguage: String? = null
)
