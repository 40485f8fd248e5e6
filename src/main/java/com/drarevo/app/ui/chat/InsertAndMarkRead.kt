/*
 * Stores a message locally, then, for incoming messages when ghost mode is off, tells the server
 * the conversation is read.
 */
package com.drarevo.app.ui.chat

import android.util.Log
import com.drarevo.app.data.api.MessageDto
import com.drarevo.app.data.toEntity

suspend fun ChatViewModel.insertAndMarkRead(dto: MessageDto) {
        dao.insertMessages(listOf(dto.toEntity(conversationId)))
        if (dto.direction == "IN" && !app.prefs.ghostModeEnabled) {
            val token = app.prefs.jwtToken ?: return
            try {
                api.markAsRead("Bearer $token", conversationId)
                // Reached only if markAsRead succeeds, so a failure is logged and the unread count
                // stays as it was.
                dao.resetUnreadCount(conversationId)
            } catch (e: Exception) { Log.w("ChatViewModel", "markAsRead on new message failed: ${e.javaClass.simpleName}") }
        }
    
}
