package com.drarevo.app.ui.chat

/** Update sttText for a message after a transcription arrives over the web socket. */
suspend fun ChatViewModel.updateSttText(messageId: String, sttText: String?) {
        // A null sttText is passed to the DAO unchanged.
        dao.updateMessageSttText(messageId, sttText)
    
}
