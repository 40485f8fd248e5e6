package com.drarevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.ScheduledMessageResponse
import com.drarevo.app.data.api.SendMessageRequest
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.data.toEntity
import io.socket.client.Socket
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(
    application: Application,
    internal val conversationId: String,
    private val phone: String?
) : AndroidViewModel(application) {

    internal val app = application as DrarevoApp
    internal val api = app.api
    private val db = app.database
    internal val dao = db.chatDao()
    private val gson = Gson()
    private var socket: Socket? = null

    // ── State ─────────────────────────────────────────────────────

    val messages: StateFlow<List<MessageEntity>> = dao.getMessages(conversationId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoading          = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _conversationLanguage = MutableStateFlow<String?>(null)
    val conversationLanguage: StateFlow<String?> = _conversationLanguage.asStateFlow()

    internal val _isAutoTranslate = MutableStateFlow(false)
    val isAutoTranslate: StateFlow<Boolean> = _isAutoTranslate.asStateFlow()

    private val _isTranslatingHistory = MutableStateFlow(false)
    val isTranslatingHistory: StateFlow<Boolean> = _isTranslatingHistory.asStateFlow()

    private val _isSendingVoice    = MutableStateFlow(false)
    val isSendingVoice: StateFlow<Boolean> = _isSendingVoice.asStateFlow()

    private val _isSending         = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _isSendingMedia    = MutableStateFlow(false)
    val isSendingMedia: StateFlow<Boolean> = _isSendingMedia.asStateFlow()

    // ── Schedule feedback ────────────────────────────────────────
    private val _scheduleToast = MutableStateFlow<String?>(null)
    val scheduleToast: StateFlow<String?> = _scheduleToast.asStateFlow()

    // ── Scheduled messages ───────────────────────────────────────
    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessageResponse>>(emptyList())
    val scheduledMessages: StateFlow<List<ScheduledMessageResponse>> = _scheduledMessages.asStateFlow()

    private val _mediaError = MutableStateFlow<String?>(null)
    val mediaError: StateFlow<String?> = _mediaError.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    private val _inFlightActionMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val inFlightActionMessageIds: StateFlow<Set<String>> = _inFlightActionMessageIds.asStateFlow()

    internal val _aiMode           = MutableStateFlow("DEFAULT")
    val aiMode: StateFlow<String> = _aiMode.asStateFlow()

    internal val _isGroupChat = MutableStateFlow(false)
    val isGroupChat: StateFlow<Boolean> = _isGroupChat.asStateFlow()

    internal val _monitoringEnabled = MutableStateFlow(false)
    val monitoringEnabled: StateFlow<Boolean> = _monitoringEnabled.asStateFlow()

    internal val _keywords = MutableStateFlow("")
    val keywords: StateFlow<String> = _keywords.asStateFlow()

    internal val _isAiActive = MutableStateFlow(false)
    val isAiActive: StateFlow<Boolean> = _isAiActive.asStateFlow()

    private val _markedAsRead = MutableStateFlow(false)
    val markedAsRead: StateFlow<Boolean> = _markedAsRead.asStateFlow()

    private val _scrollToBottom = MutableStateFlow(false)
    val scrollToBottom: StateFlow<Boolean> = _scrollToBottom.asStateFlow()

    // Contact info
    internal val _contactName      = MutableStateFlow<String?>(null)
    val contactName: StateFlow<String?> = _contactName.asStateFlow()

    internal val _contactPhone     = MutableStateFlow<String?>(null)
    val contactPhone: StateFlow<String?> = _contactPhone.asStateFlow()

    internal val _contactAvatarUrl = MutableStateFlow<String?>(null)
    val contactAvatarUrl: StateFlow<String?> = _contactAvatarUrl.asStateFlow()

    init {
        loadMessages()
        setupWebSocket()
        observeTokenRefresh()
        observeContactInfo()
        retryPendingMessages()
        loadScheduledMessages()
    }

    private fun retryPendingMessages() {
        viewModelScope.launch {
            val token = app.prefs.jwtToken ?: return@launch
            val pending = dao.getPendingClientRetryMessages(conversationId)
            for (msg in pending) {
                try {
                    // Generate a stable clientMsgId if it was never persisted
                    val msgId = msg.clientMsgId ?: run {
                        val newId = UUID.randomUUID().toString()
                        dao.updateMessageClientMsgId(msg.id, newId)
                        newId
                    }
                    val response = api.sendMessage(
                        "Bearer $token", conversationId,
                        SendMessageRequest(msg.text ?: "", clientMsgId = msgId)
                    )
                    // Insert the server message and delete the local fallback
                    dao.insertMessages(listOf(response.toEntity(conversationId)))
                    dao.deleteMessageById(msg.id)
                } catch (e: Exception) {
                    Log.w("ChatViewModel", "Client retry failed for ${msg.id}: ${e.message}")
                }
            }
        }
    }

    // ─── Factory ─────────────────────────────────────────────────────────────
    companion object {
        fun provideFactory(
            application: Application,
            conversationId: String,
            phone: String?
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(application, conversationId, phone) as T
        }
    }

}
