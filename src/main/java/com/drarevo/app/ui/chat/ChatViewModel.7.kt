package com.drarevo.app.ui.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drarevo.app.R
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.data.toEntity
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ChatViewModel(
    application: Application,
    private val conversationId: String?,
    private val phone: String?,
) : AndroidViewModel(application) {

    private val app   = getApplication<DrarevoApp>()
    private val api   = app.apiClient
    private val dao   = app.database

    private val _isSendingMedia = MutableStateFlow(false)
    private val _mediaError     = MutableStateFlow<String?>(null)
    private val _error          = MutableStateFlow<String?>(null)
    private val _scrollToBottom = MutableStateFlow(false)

    companion object {
        fun provideFactory(
            application: Application,
            conversationId: String,
            phone: String?,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory always builds a ChatViewModel, whatever modelClass is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(application, conversationId, phone) as T
        }
    }

    fun sendMedia(uri: Uri, context: Context) {
        // Without a token or conversation the call does nothing and reports no error.
        val token = app.prefs.jwtToken ?: return
        val convId = conversationId ?: return

        viewModelScope.launch {
            _isSendingMedia.value = true
            // The same id goes into the optimistic row and the upload request, tying the local
            // placeholder to the server's copy.
            val clientMessageId = UUID.randomUUID().toString()
            val tempId = "temp_media_${System.currentTimeMillis()}"

            try {
                // Read file bytes
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: throw Exception("Cannot open file")
                val bytes = inputStream.readBytes()
                inputStream.close()

                // 52_428_800 = 50 × 1024 × 1024. This returns before any optimistic row is
                // inserted, so an oversized file leaves nothing in the list.
                if (bytes.size > 52_428_800) { // 50 MB
                    _mediaError.value = context.getString(R.string.error_video_too_large)
                    _isSendingMedia.value = false
                    return@launch
                }

                // Fallback when the resolver reports no type. This also picks the IMAGE kind and
                // the default file name.
                val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
                val fileName    = getFileNameFromUri(context, uri)
                    ?: if (contentType.startsWith("video/")) "video.mp4" else "image.jpg"

                // Optimistic message
                val optimistic = MessageEntity(
                    tempId, convId, "OUT", fileName, null, null, null,
                    if (contentType.startsWith("video/")) "VIDEO" else "IMAGE",
                    "SENDING", nowIsoTimestamp(),
                    null, null, null, null, null, clientMessageId
                )
                dao.insertMessages(listOf(optimistic))
                _scrollToBottom.value = true

                val requestBody = bytes.toRequestBody(contentType.toMediaTypeOrNull())
                val multipart   = MultipartBody.Part.createFormData("file", fileName, requestBody)

                val result = api.sendMedia("Bearer $token", convId, clientMessageId, multipart)
                dao.insertMessages(listOf(result.toEntity(convId)))
                // The server row is stored before the temporary row is removed, so the message
                // never vanishes from the list. When the server echoes the temporary id, that row
                // was just overwritten and must not be deleted.
                if (result.id != tempId) dao.deleteMessageById(tempId)

            } catch (e: Exception) {
                // The optimistic row stays in the list with this status rather than being removed.
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
                _mediaError.value = e.message ?: "Upload failed"
            } finally {
                // This runs on success, failure and the early size return alike.
                _isSendingMedia.value = false
            }
        }
    }

    fun deleteMessage(messageId: String) {
        val token  = app.prefs.jwtToken ?: return
        val convId = conversationId ?: return
        viewModelScope.launch {
            try {
                api.deleteMessage("Bearer $token", convId, messageId)
                // The local row is removed only after the server delete succeeds. On failure it
                // stays and only an error is shown.
                dao.deleteMessageById(messageId)
            } catch (e: Exception) {
                _error.value = app.getString(R.string.error_delete_message)
            }
        }
    }

    private fun getFileNameFromUri(context: Context, uri: Uri): String? = when (uri.scheme) {
        "content" -> context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            // getColumnIndex returns -1 when the provider lacks DISPLAY_NAME, giving null here.
            if (nameIndex >= 0) cursor.getString(nameIndex) else null
        }
        "file" -> uri.lastPathSegment
        else   -> null
    }
    // ── Reactions ─────────────────────────────────────────────────────────────
    fun sendReaction(message: MessageEntity, emoji: String) {
        val token = app.prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                api.sendReaction("Bearer $token", message.conversationId, message.id, emoji)
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

}
