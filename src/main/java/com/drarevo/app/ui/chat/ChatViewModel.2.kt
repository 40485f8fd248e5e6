package com.drarevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.MessageDto
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.local.dao.ChatDao
import com.drarevo.app.data.toEntity
import com.drarevo.app.util.AuthEventManager
import io.socket.client.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatViewModel(
    application: Application,
    private val conversationId: String,
    private val phone: String? = null
) : AndroidViewModel(application) {

    private val app = application as DrarevoApp
    private val api: DrarevoApi = NetworkModule.api
    private val dao: ChatDao = app.database.chatDao()
    private var socket: Socket? = null
    private val _isLoading = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val gson = Gson()

    init {

        // Setup WebSocket
        setupWebSocket()
        // Listen for token refresh events
        observeTokenRefresh()

        // Fetch initial data
        observeContactInfo()

        loadMessages()
    }

    /**
     * Observe AuthEventManager for token refresh events
     * When JWT is refreshed, reload messages
     */
    private fun observeTokenRefresh() {
        viewModelScope.launch {
            AuthEventManager.tokenRefreshEvents.collect {
                // Every token refresh triggers a full reload with the new token.
                loadMessages()
            }
        }
    }

    private fun observeContactInfo() {
        viewModelScope.launch {
            dao.getConversationByIdFlow(conversationId).collect { }
        }
    }


    private fun loadMessages() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Without a stored token this returns before any request, and the finally block
                // still clears the loading flag.
                val token = app.prefs.jwtToken ?: return@launch

                // A non-null phone switches the source to the phone-based history, still stored
                // under this conversationId.
                val msgs = if (phone != null) {
                    api.getHistoryByPhone("Bearer $token", phone!!)
                } else {
                    api.getMessages("Bearer $token", conversationId)
                }
                Log.d("ChatViewModel", "Loaded ${msgs.size} messages for $conversationId")
                // mapNotNull drops any DTO whose conversion throws, so one malformed message does
                // not discard the whole batch.
                dao.insertMessages(msgs.mapNotNull { dto ->
                    try {
                        dto.toEntity(conversationId)
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "toEntity failed: ${e.message}")
                        null
                    }
                })

                // Mark as read when opening chat (skip if ghost mode enabled)
                if (!app.prefs.ghostModeEnabled) {
                    api.markAsRead("Bearer $token", conversationId)
                    // Clear local unread badge
                    dao.resetUnreadCount(conversationId)
                    Log.d("ChatViewModel", "resetUnreadCount for $conversationId")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun setupWebSocket() {
        // Without a token no socket is created and none of the listeners below are attached.
        val token = app.prefs.jwtToken ?: return
        socket = app.getSocket(token)

        socket?.on(Socket.EVENT_CONNECT) {
            Log.d("ChatViewModel", "Socket CONNECTED for conv $conversationId")
        }

        socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
            Log.e("ChatViewModel", "Socket CONNECT_ERROR: ${args.firstOrNull()}")
        }

        socket?.on(Socket.EVENT_DISCONNECT) { args ->
            Log.w("ChatViewModel", "Socket DISCONNECTED: ${args.firstOrNull()}")
        }

        // Messages for other conversations arrive on the same socket, so only those matching this
        // conversationId are stored.
        socket?.on("chat:message") { args ->
            val data = args[0] as JSONObject
            try {
                val incomingConvId = data.optString("conversationId")
                if (incomingConvId == conversationId) {
                    val msgDto = gson.fromJson(data.toString(), com.drarevo.app.data.api.MessageDto::class.java)
                    // Set conversationId to current so entity matches what the screen expects
                    viewModelScope.launch {
                        // The conversationId is overwritten so the stored row matches what this
                        // screen queries.
                        val updatedDto = msgDto.copy(conversationId = conversationId)
                        // The conversion runs on the Default dispatcher, off the main thread.
                        val safeEntity = withContext(Dispatchers.Default) { updatedDto.toEntity(conversationId) }
                        dao.insertMessages(listOf(safeEntity))
                    }
                } else {
                    Log.d("ChatViewModel", "Ignored message for $incomingConvId (we are $conversationId)")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // listener de tradução recebida via WebSocket
        socket?.on("chat:message:translated") { args ->
            val data = args[0] as JSONObject
            val messageId = data.getString("messageId")
            val translatedText = data.getString("textTranslated")
            viewModelScope.launch {
                dao.updateTranslation(messageId, translatedText)
            }
        }

        // 🎤 Evento de transcrição de áudio atualizada
        socket?.on("chat:message:stt_updated") { args ->
            val data = args.getOrNull(0) as? JSONObject ?: return@on
            // Events with a blank messageId or blank text are ignored rather than written as empty
            // values.
            val messageId = data.optString("messageId").takeIf { it.isNotBlank() } ?: return@on
            val sttText   = data.optString("sttText").takeIf { it.isNotBlank() } ?: return@on
            viewModelScope.launch {
                dao.updateSttText(messageId, sttText)
            }
        }

        socket?.on("chat:message:status") { args ->
            val data      = args[0] as? JSONObject ?: return@on
            val messageId = data.optString("messageId").takeIf { it.isNotBlank() } ?: return@on
            val status    = data.optString("status").takeIf { it.isNotBlank() } ?: return@on
            viewModelScope.launch {
                dao.updateMessageStatus(messageId, status)
            }
        }

        // Reaction added/updated/removed
        socket?.on("chat:message:reaction") { args ->
            val data = args.getOrNull(0) as? JSONObject ?: return@on
            val messageId = data.optString("messageId") ?: return@on
            val reactionsObj = data.optJSONObject("reactions")
            // When "reactions" is absent, null is passed to the DAO for this message.
            val reactionsJson = reactionsObj?.toString() // store the full reactions map
            viewModelScope.launch {
                dao.updateReactions(messageId, reactionsJson)
            }
        }

        // Connecting only after all listeners are registered means no event, including the connect
        // event, arrives before its handler exists.
        socket?.connect()
    }
}
