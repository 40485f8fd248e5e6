/*
 * Carries one batch of messages plus a hasMore flag and nullable nextCursor.
 */
package com.drarevo.app.data.api

data class MessagesPage(
    val data: List<MessageDto>,
    val hasMore: Boolean,
    val nextCursor: String?
)
