package com.drarevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.toEntity
import com.drarevo.app.data.api.ScheduleMessageRequest
import com.drarevo.app.data.api.ScheduledMessageResponse
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.local.dao.ChatDao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ChatViewModel(
    application: Application,
    conversationId: String,
    phone: String?
) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException on construction if the Application is not a DrarevoApp.
     */
    private val app: DrarevoApp = application as DrarevoApp
    private val api: DrarevoApi = app.api
    private val dao: ChatDao = app.database.chatDao()
    private val conversationId: String = conversationId

    // Scheduled messages for this conversation
    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessageResponse>>(emptyList())

    // Toast state for schedule operations
    private val _scheduleToast = MutableStateFlow<String?>(null)

    // Set once the conversation has been marked as read on the server
    private val _markedAsRead = MutableStateFlow(false)

    companion object {
        fun provideFactory(
            application: Application,
            conversationId: String,
            phone: String?
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Always returns a ChatViewModel, whatever modelClass was asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(application, conversationId, phone) as T
        }
    }

    fun manualMarkAsRead() {
        viewModelScope.launch {
            try {
                // With no token, nothing is sent, no state changes and no toast is shown.
                val token = app.prefs.jwtToken ?: return@launch
                api.markAsRead("Bearer $token", conversationId, true)
                // The local unread count is reset only after the server accepts the call. The flag
                // is set last, so it turns true only when both steps succeed.
                dao.resetUnreadCount(conversationId)
                _markedAsRead.value = true
            } catch (e: Exception) {
                Log.e("ChatViewModel", "manualMarkAsRead failed: ${e.javaClass.simpleName}")
            }
        }
    }

    fun loadScheduledMessages() {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val items = api.listScheduled("Bearer $token", conversationId)
                _scheduledMessages.value = items
            } catch (e: Exception) {
                android.util.Log.w("ChatViewModel", "loadScheduledMessages failed: ${e.message}")
            }
        }
    }

    fun scheduleMessage(text: String, sendAtMillis: Long) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // SimpleDateFormat is not thread-safe, so a new one is built on each call.
                // Locale.US keeps the digits ASCII.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply {
                    // UTC makes the literal 'Z' true. For example, 0 millis formats as
                    // "1970-01-01T00:00:00.000Z".
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val isoDate = sdf.format(Date(sendAtMillis))
                api.scheduleMessage("Bearer $token", conversationId, ScheduleMessageRequest(text, isoDate))
                _scheduleToast.value = "Message scheduled ✓"
                // This starts its own coroutine, so a failed reload doesn't change the success
                // toast.
                loadScheduledMessages()
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "scheduleMessage failed: ${e.message}")
                _scheduleToast.value = "Failed to schedule: ${e.message}"
            }
        }
    }

    fun clearScheduleToast() {
        _scheduleToast.value = null
    }

    fun cancelScheduled(scheduleId: String) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                api.cancelScheduled("Bearer $token", conversationId, scheduleId)
                // The item is dropped locally instead of reloading. This runs only after the
                // server call returns, so a failed cancel leaves the list unchanged.
                _scheduledMessages.value = _scheduledMessages.value.filter { it.id != scheduleId }
                _scheduleToast.value = "Scheduled message cancelled"
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "cancelScheduled failed: ${e.message}")
                _scheduleToast.value = "Cancel failed: ${e.message}"
            }
        }
    }


    fun sendVoice(file: java.io.File) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val requestFile = file.asRequestBody("audio/wav".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("audio", file.name, requestFile)
                val msg = api.sendVoice("Bearer $token", conversationId, body)
                dao.insertMessages(listOf(msg.toEntity(conversationId)))
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including a missing token, a failed upload or a failed
                // insert, so the caller's file is always deleted once this coroutine ends.
                file.delete()
            }
        }
    }

}
