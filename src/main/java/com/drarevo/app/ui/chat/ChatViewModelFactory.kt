/*
 * Supplies ViewModelProvider with ChatViewModel instances that carry the application, conversation
 * id and phone.
 */
package com.drarevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatViewModelFactory(
    private val application: Application,
    private val conversationId: String,
    private val phone: String
) : ViewModelProvider.Factory {
    /**
     * Returns a ChatViewModel whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ChatViewModel(application, conversationId, phone) as T
    }
}
