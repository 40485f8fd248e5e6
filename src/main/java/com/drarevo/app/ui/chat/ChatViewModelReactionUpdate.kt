package com.drarevo.app.ui.chat

/** Stores the reactions of a message received over the WebSocket; an empty map "{}" is stored as null. */
internal class ChatViewModelReactionUpdate(
    private val model: ChatViewModel,
    private val messageId: String,
    private val reactionsJson: String
) {
    suspend operator fun invoke() {
        // Only the exact text "{}" becomes null; "{ }" or other spacing is stored unchanged.
        model.dao.updateMessageReactions(messageId, reactionsJson.takeIf { it != "{}" })
    }
}
