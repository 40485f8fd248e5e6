package com.drarevo.app.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.SendMessageRequest
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.local.dao.ChatDao
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.data.toEntity
import com.drarevo.app.service.VpnStatusMonitor
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ChatViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {

    private val conversationId: String =
        checkNotNull(savedStateHandle["conversationId"]) { "ChatViewModel requires conversationId" }

    private val app: DrarevoApp = getApplication()
    private val api: DrarevoApi = app.api
    private val dao: ChatDao = app.database.chatDao()

    private val _scrollToBottom = MutableStateFlow(false)
    private val _isSending = MutableStateFlow(false)

    /**
     * Stores the message locally as SENDING, checks the VPN and its proxy, then posts it.
     * When the VPN, the proxy or the request fails, the message is marked CLIENT_RETRY.
     */
    fun sendMessage(text: String) {
        // A call made while a send is still running is dropped, and its text is discarded rather
        // than queued.
        if (_isSending.value) return
        viewModelScope.launch {
            _isSending.value = true
            val clientMsgId = UUID.randomUUID().toString()
            // This id only names the local placeholder row. Every later status change and the
            // final delete look the row up by it.
            val tempId = "temp_${System.currentTimeMillis()}"
            val ts = nowIsoTimestamp()

            val optimisticMsg = MessageEntity(
                id = tempId,
                conversationId = conversationId,
                direction = "OUT",
                content = text,
                null,
                null,
                null,
                null,
                status = "SENDING",
                createdAt = ts,
                null,
                clientMsgId = clientMsgId,
            )
            // The row is written before any network check so it shows at once. Every failure path
            // below marks this same row CLIENT_RETRY.
            dao.insertMessages(listOf(optimisticMsg))
            dao.patchConversationMeta(
                id = conversationId,
                preview = text,
                timestamp = nowIsoTimestamp(),
                unreadCount = 0,
            )

            _scrollToBottom.value = true

            // These early exits sit outside the try, so each one clears _isSending itself.
            if (!VpnStatusMonitor.isVpnActive(getApplication())) {
                Log.w("ChatViewModel", "sendMessage: VPN not active — marking for CLIENT_RETRY")
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
                _isSending.value = false
                return@launch
            }

            val proxyIp = VpnStatusMonitor.getVpnIp(getApplication())
            if (proxyIp == null) {
                Log.w("ChatViewModel", "sendMessage: VPN IP not found (WireGuard may be misconfigured) — marking for CLIENT_RETRY")
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
                _isSending.value = false
                return@launch
            }

            // The blocking connect runs on IO with a 2000 ms timeout. Any exception, a timeout
            // included, counts as not ready, and use closes the socket either way.
            val proxyReady = withContext(Dispatchers.IO) {
                try {
                    Socket().use { sock ->
                        sock.connect(InetSocketAddress(proxyIp, 1080), 2000)
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
            if (!proxyReady) {
                Log.w("ChatViewModel", "sendMessage: HTTP proxy $proxyIp:1080 not reachable — marking for CLIENT_RETRY")
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
                _isSending.value = false
                return@launch
            }

            // The finally also clears _isSending on the return at the token check.
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val response = api.sendMessage(
                    "Bearer $token",
                    conversationId,
                    SendMessageRequest(content = text, clientMsgId = clientMsgId),
                )
                dao.insertMessages(listOf(response.toEntity(conversationId)))  // replace optimistic
                // If the server's id equals tempId, the insert already replaced the placeholder,
                // and deleting would remove the server's row.
                if (response.id != tempId) dao.deleteMessageById(tempId)
                // Daca serverul returneaza PENDING_RETRY (gateway offline)
                // — afisam avertisment in log, nu schimbam UI-ul
                if (response.status == "PENDING_RETRY") {
                    Log.w("ChatViewModel", "Message queued for retry (gateway offline)")
                }

                // Ghost Mode: trimite read receipt imediat dupa trimitere
                if (app.prefs.ghostModeEnabled) {
                    // This has its own catch so a failed read receipt leaves the sent message as
                    // the server returned it.
                    try {
                        api.markAsRead("Bearer $token", conversationId, silent = true)
                        // Reset unreadCount in Room
                        dao.resetUnreadCount(conversationId)
                    } catch (e: Exception) {
                        Log.w("ChatViewModel", "auto markAsRead after send failed: ${e.javaClass.simpleName}")
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "sendMessage failed (no network?), marking for client retry: ${e.message}")
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
            } finally {
                _isSending.value = false
            }
        }
    }
}
