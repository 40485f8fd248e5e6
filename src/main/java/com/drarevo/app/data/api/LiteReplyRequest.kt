/*
 * Request body for sending a text reply, addressed by gateway ID, phone and conversation ID.
 */
package com.drarevo.app.data.api

data class LiteReplyRequest(
    val gatewayId: String,
    val phone: String,
    val conversationId: String,
    val text: String
)
