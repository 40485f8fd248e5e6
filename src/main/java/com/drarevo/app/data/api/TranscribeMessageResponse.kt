package com.drarevo.app.data.api

/**
 * Response of [DrarevoApi.transcribeMessage].
 * [sttLanguage] may be null.
 */
data class TranscribeMessageResponse(
    val sttText: String,
    val sttLanguage: String?,
)
