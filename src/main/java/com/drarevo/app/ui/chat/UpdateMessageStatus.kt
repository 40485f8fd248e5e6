package com.drarevo.app.ui.chat

// Stores a message status update received over the web socket
suspend fun ChatViewModel.updateMessageStatus(messageId: String, status: String) {
        // The status is stored as given; no status order is enforced here.
        dao.updateMessageStatus(messageId, status)
    
}
