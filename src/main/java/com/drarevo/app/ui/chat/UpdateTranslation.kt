package com.drarevo.app.ui.chat

// Stores a translation received over the web socket
suspend fun ChatViewModel.updateTranslation(messageId: String, translatedText: String) {
        // Keyed by message id only; the conversation is not checked.
        dao.updateMessageTranslation(messageId, translatedText)
    
}
