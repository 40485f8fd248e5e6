package com.drarevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.toEntity
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.local.dao.ChatDao
import com.drarevo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

class ChatViewModel(
    application: Application,
    private val conversationId: String,
    private val phone: String?
) : AndroidViewModel(application) {

    /**
     * This throws unless the Application is a DrarevoApp.
     */
    private val app = application as DrarevoApp
    private val api: DrarevoApi = app.api
    private val dao: ChatDao = app.database.chatDao()

    // ════════════════════════════════════════════════════
    // Voice send state
    // ════════════════════════════════════════════════════

    private val _isSendingVoice  = MutableStateFlow(false)

    private val _scrollToBottom  = MutableStateFlow(false)

    private val _mediaError      = MutableStateFlow<String?>(null)

    fun sendOperatorVoice(file: java.io.File) {
        // The flag is set inside the launched coroutine, not here.
        if (_isSendingVoice.value) return  // ignore while a voice upload is in progress

        viewModelScope.launch {
            _isSendingVoice.value = true
            val tempId = "temp_voice_${System.currentTimeMillis()}"
            val trackingId = java.util.UUID.randomUUID().toString()

            try {
                // A missing token ends the coroutine before anything is inserted, but finally
                // still clears the flag and deletes the file.
                val token = app.prefs.jwtToken ?: return@launch
                
                // 1. Optimistic Insert
                val localMsg = MessageEntity(
                    id = tempId,
                    conversationId = conversationId,
                    direction = "OUT",
                    body = "🎤 Загрузка...", // Placeholder text
                    type = "VOICE",
                    status = "SENDING",
                    timestamp = nowIsoTimestamp(),
                    clientMessageId = trackingId
                )
                dao.insertMessages(listOf(localMsg))
                
                // Patch preview
                dao.patchConversationMeta(conversationId, "🎤 Голосовое сообщение", nowIsoTimestamp(), 0)
                
                _scrollToBottom.value = true

                // 2. Network Call
                val requestFile = file.asRequestBody("audio/wav".toMediaTypeOrNull())
                val audioPart = okhttp3.MultipartBody.Part.createFormData("audio", file.name, requestFile)
                
                // The upload carries the same trackingId stored on the placeholder as
                // clientMessageId.
                val sentMessage = api.sendOperatorVoice("Bearer $token", conversationId, audioPart, trackingId)
                
                // 3. Replace temp with real message
                dao.insertMessages(listOf(sentMessage.toEntity(conversationId)))
                // The server's message may carry the same id as the placeholder. In that case the
                // insert has already replaced the row, and deleting tempId would remove the real
                // message.
                if (sentMessage.id != tempId) {
                    dao.deleteMessageById(tempId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The placeholder is kept and marked for retry. If the failure came before the
                // insert, no row has tempId and nothing changes.
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
            } finally {
                _isSendingVoice.value = false
                // The file is deleted after success, failure or a missing token alike.
                file.delete() // Cleanup temp saved file
            }
        }
    }

    fun consumeScrollToBottom() { _scrollToBottom.value = false }

    fun clearMediaError() { _mediaError.value = null }

    // ── Factory ─────────────────────────────────────────────────────────────

    companion object {
        fun provideFactory(
            application: Application,
            conversationId: String,
            phone: String?
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // This always returns a ChatViewModel, whatever modelClass is requested.
                return ChatViewModel(application, conversationId, phone) as T
            }
        }
    }
}
