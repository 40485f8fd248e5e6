/*
 * Wraps the single conversation id string returned as a response payload.
 */
package com.drarevo.app.data.api

data class EnsureConversationResponse(val conversationId: String)
