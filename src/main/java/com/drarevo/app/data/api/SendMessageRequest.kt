/*
 * Send body with the text, a client message id and an optional source language.
 */
package com.drarevo.app.data.api

data class SendMessageRequest(
    val text: String,
    val clientMsgId: String,
    val sourceLanguage: String? = null
)
