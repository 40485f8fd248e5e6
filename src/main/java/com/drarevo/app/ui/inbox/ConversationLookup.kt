/*
 * Suspends until the conversation from a server response exists locally, then returns it.
 */
package com.drarevo.app.ui.inbox

import com.drarevo.app.data.api.EnsureConversationResponse
import com.drarevo.app.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.first

/**
 * Returns non-null in practice, because first only accepts a non-null row.
 */
internal suspend fun InboxViewModel.findConversation(response: EnsureConversationResponse): ConversationEntity? {
    val flow = dao.getConversationByIdFlow(response.conversationId)
    // Wait until the conversation row shows up locally.
    return flow.first { it != null }
}
