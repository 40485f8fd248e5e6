package com.drarevo.app.data.api

/**
 * Réponse de [DrarevoApi.transcribeMessage].
 * [sttLanguage] peut être null.
 */
data class TranscribeMessageResponse(
    val sttText: String,
    val sttLanguage: String?,
)
