/*
 * Transcription request naming the message by its id only.
 */
package com.drarevo.app.data.api

data class TranscribeMessageRequest(
    val messageId: String
)
