package com.drarevo.app.ui.chat

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

// Resets the chat socket whenever a token refresh is signalled.
internal class TokenRefreshCollector(private val model: ChatViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Log.d("ChatViewModel", "Token refreshed via Flow, resetting socket for ${model.conversationId}")
        // Every emission resets the socket; repeated refreshes are not merged here.
        model.resetSocket()
    }
}
