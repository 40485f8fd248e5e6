/*
 * Applies a reaction to the stored message first, then sends it to the server and restores the
 * earlier reactions if the request throws.
 */
package com.drarevo.app.ui.chat

import com.drarevo.app.data.api.ReactMessageRequest
import com.drarevo.app.data.local.entity.MessageEntity

suspend fun ChatViewModel.sendReaction(msg: MessageEntity, emoji: String, token: String) {
        val currentReactions = msg.reactions
        // Your own reaction is applied under the id "me".
        val optimistic = updateReactionsLocally(currentReactions, "me", emoji)
        dao.updateMessageReactions(msg.id, optimistic)
        try {
            api.reactToMessage("Bearer $token", conversationId, ReactMessageRequest(msg.id, emoji))
        } catch (_: Exception) {
            dao.updateMessageReactions(msg.id, currentReactions)
        }
    
}
