/*
 * Drives one chat screen. The conversation's messages are read from the local database as a flow,
 * and that store is kept current by REST loads and by socket events filtered to this conversation.
 * Each user action reads the stored JWT, calls the API, then writes the result through the DAO,
 * and the messages flow then emits it again to the screen. Outgoing text, voice and media first
 * insert a temporary SENDING row, which is later replaced by the server's row or marked
 * CLIENT_RETRY. Catalog-draft actions share one set of busy message ids. The socket is set up in
 * init and torn down in onCleared or resetSocket.
 */
package com.drarevo.app.ui.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drarevo.app.R
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.getCatalogView
import com.drarevo.app.data.api.AiModeRequest
import com.drarevo.app.data.api.ApproveCatalogDraftRequest
import com.drarevo.app.data.api.CatalogViewDto
import com.drarevo.app.data.api.KeywordsRequest
import com.drarevo.app.data.api.MessageDto
import com.drarevo.app.data.api.RejectCatalogDraftRequest
import com.drarevo.app.data.api.ResendCatalogDraftRequest
import com.drarevo.app.data.api.ScheduleMessageRequest
import com.drarevo.app.data.api.ScheduledMessageResponse
import com.drarevo.app.data.api.SendMessageRequest
import com.drarevo.app.data.api.TranscribeMessageRequest
import com.drarevo.app.data.api.TranslateMessageRequest
import com.drarevo.app.data.api.UpdateConversationSettingsRequest
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.data.toEntity
import com.drarevo.app.service.VpnStatusMonitor
import com.drarevo.app.service.VpnTunnelService
import com.drarevo.app.util.AuthEventManager
import io.socket.client.Socket
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * conversationId keys every DAO query and every conversation-scoped request. When phone is
 * non-null, loadMessages fetches history by phone instead.
 */
class ChatViewModel(
    application: Application,
    internal val conversationId: String,
    private val phone: String?
) : AndroidViewModel(application) {

    /**
     * checkNotNull throws IllegalStateException with the given message when the navigation
     * arguments lack conversationId. phone may be absent and then stays null.
     */
    constructor(application: Application, savedStateHandle: SavedStateHandle) : this(
        application,
        checkNotNull(savedStateHandle["conversationId"]) { "ChatViewModel requires conversationId" },
        savedStateHandle["phone"],
    )

    /**
     * The cast throws if the running Application is not DrarevoApp. Every token read, API call,
     * database access and socket goes through this app instance.
     */
    internal val app = application as DrarevoApp
    internal val api = app.api
    private val db = app.database
    internal val dao = db.chatDao()
    /**
     * This one Gson instance parses socket payloads, reads and writes the reactions map, and
     * serialises catalog metadata back into catalogMetaJson.
     */
    private val gson = Gson()
    /**
     * This stays null when no token was stored at setup time, so every use below goes through a
     * safe call.
     */
    private var socket: Socket? = null

    // ── State ─────────────────────────────────────────────────────

    val messages: StateFlow<List<MessageEntity>> = dao.getMessages(conversationId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This is true only while a loadMessages coroutine runs. Overlapping loads each clear it in
     * their own finally, so the first one to finish sets it false.
     */
    private val _isLoading          = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * This stays null until something assigns it. setTranslation changes it only after the server
     * accepts the new language.
     */
    internal val _conversationLanguage = MutableStateFlow<String?>(null)
    val conversationLanguage: StateFlow<String?> = _conversationLanguage.asStateFlow()

    /**
     * setTranslation sets this together with the language, and only after the settings request
     * succeeds.
     */
    internal val _isAutoTranslate = MutableStateFlow(false)
    val isAutoTranslate: StateFlow<Boolean> = _isAutoTranslate.asStateFlow()

    /**
     * This is the busy flag for translateHistory. Calls made while it is true return before
     * launching.
     */
    private val _isTranslatingHistory = MutableStateFlow(false)
    val isTranslatingHistory: StateFlow<Boolean> = _isTranslatingHistory.asStateFlow()

    /**
     * Only sendOperatorVoice reads and writes this flag. sendVoice uploads without it.
     */
    private val _isSendingVoice    = MutableStateFlow(false)
    val isSendingVoice: StateFlow<Boolean> = _isSendingVoice.asStateFlow()

    /**
     * This is the busy flag for sendMessage. It is cleared on every exit path of the send
     * coroutine.
     */
    private val _isSending         = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    /**
     * sendMedia sets this for the length of its coroutine but never checks it before starting, so
     * two media uploads can overlap.
     */
    private val _isSendingMedia    = MutableStateFlow(false)
    val isSendingMedia: StateFlow<Boolean> = _isSendingMedia.asStateFlow()

    // ── Schedule feedback ────────────────────────────────────────
    private val _scheduleToast = MutableStateFlow<String?>(null)
    /**
     * This holds a one-shot text for schedule and cancel results. It stays set until
     * clearScheduleToast is called.
     */
    val scheduleToast: StateFlow<String?> = _scheduleToast.asStateFlow()

    // ── Scheduled messages ───────────────────────────────────────
    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessageResponse>>(emptyList())
    /**
     * loadScheduledMessages replaces this list wholesale, and cancelScheduled removes single
     * entries from it.
     */
    val scheduledMessages: StateFlow<List<ScheduledMessageResponse>> = _scheduledMessages.asStateFlow()

    /**
     * sendMedia sets this on an oversized file or a failed upload. clearMediaError resets it.
     */
    private val _mediaError = MutableStateFlow<String?>(null)
    val mediaError: StateFlow<String?> = _mediaError.asStateFlow()

    /**
     * The delete, reaction and catalog-draft actions report failures here.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    /**
     * This holds the message ids that have a catalog approve, reject or resend in progress. The
     * three actions share it, so each message has at most one such action running.
     */
    private val _inFlightActionMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val inFlightActionMessageIds: StateFlow<Set<String>> = _inFlightActionMessageIds.asStateFlow()

    /**
     * cycleAiMode steps this through DEFAULT, OFF and FORCE_ON, and sets it back to the earlier
     * value if the server refuses.
     */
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

    /**
     * manualMarkAsRead sets this to true. Nothing in this class sets it back to false.
     */
    private val _markedAsRead = MutableStateFlow(false)
    val markedAsRead: StateFlow<Boolean> = _markedAsRead.asStateFlow()

    /**
     * This is a one-shot signal. The send methods set it to true after inserting their
     * placeholder, and consumeScrollToBottom resets it.
     */
    private val _scrollToBottom = MutableStateFlow(false)
    val scrollToBottom: StateFlow<Boolean> = _scrollToBottom.asStateFlow()

    // Contact info
    internal val _contactName      = MutableStateFlow<String?>(null)
    val contactName: StateFlow<String?> = _contactName.asStateFlow()

    internal val _contactPhone     = MutableStateFlow<String?>(null)
    val contactPhone: StateFlow<String?> = _contactPhone.asStateFlow()

    internal val _contactAvatarUrl = MutableStateFlow<String?>(null)
    val contactAvatarUrl: StateFlow<String?> = _contactAvatarUrl.asStateFlow()

    /**
     * Each call here except setupWebSocket launches its own coroutine, so the network loads, the
     * retries and the scheduled-list fetch run concurrently. The socket listeners are registered
     * synchronously during construction.
     */
    init {
        loadMessages()
        setupWebSocket()
        observeTokenRefresh()
        observeContactInfo()
        retryPendingMessages()
        loadScheduledMessages()
    }

    /**
     * This runs once per ViewModel, at construction. Pending rows are resent one at a time, and a
     * failure on one is logged and the loop moves on. It does not check the VPN the way
     * sendMessage does.
     */
    private fun retryPendingMessages() {
        viewModelScope.launch {
            // Without a stored token, no pending row is touched.
            val token = app.prefs.jwtToken ?: return@launch
            val pending = dao.getPendingClientRetryMessages(conversationId)
            for (msg in pending) {
                try {
                    // Generate a stable clientMsgId if it was never persisted
                    val msgId = msg.clientMsgId ?: run {
                        // The new id is written to the row before the request, so if this send
                        // fails, the next retry reuses the same clientMsgId.
                        val newId = UUID.randomUUID().toString()
                        dao.updateMessageClientMsgId(msg.id, newId)
                        newId
                    }
                    // A row with null text is resent as an empty string.
                    val response = api.sendMessage(
                        "Bearer $token", conversationId,
                        SendMessageRequest(msg.text ?: "", clientMsgId = msgId)
                    )
                    // Insert the server message and delete the local fallback
                    dao.insertMessages(listOf(response.toEntity(conversationId)))
                    // The server's row is inserted first and the local fallback is deleted
                    // afterwards, so the message is never missing from the list.
                    dao.deleteMessageById(msg.id)
                } catch (e: Exception) {
                    // A failed row keeps its id and status and is tried again the next time a
                    // ChatViewModel for this conversation is created.
                    Log.w("ChatViewModel", "Client retry failed for ${msg.id}: ${e.message}")
                }
            }
        }
    }


    /**
     * Observe AuthEventManager for token refresh events
     * When JWT is refreshed, reconnect the socket and reload messages
     */
    private fun observeTokenRefresh() {
        // This collector lives as long as viewModelScope, so every refresh event during the
        // screen's lifetime is handled in order.
        viewModelScope.launch {
            AuthEventManager.tokenRefreshEvents.collect {
                // Every token refresh resets the socket and triggers a full reload with the new token.
                TokenRefreshCollector(this@ChatViewModel).emit(it)
                loadMessages()
            }
        }
    }

    /**
     * Each emission of the conversation row is handed to a ContactInfoCollector built with this
     * ViewModel.
     */
    private fun observeContactInfo() {
        viewModelScope.launch {
            dao.getConversationByIdFlow(conversationId).collect(ContactInfoCollector(this@ChatViewModel))
        }
    }


    /**
     * This is called from init, from every token refresh and after each catalog-draft action. Each
     * call starts an independent coroutine.
     */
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
                    api.getHistoryByPhone("Bearer $token", phone)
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
                    // If markAsRead throws, resetUnreadCount is skipped and the catch only prints
                    // the error. The messages inserted above stay stored.
                    api.markAsRead("Bearer $token", conversationId)
                    // Clear local unread badge
                    dao.resetUnreadCount(conversationId)
                    Log.d("ChatViewModel", "resetUnreadCount for $conversationId")
                }
            } catch (e: Exception) {
                // Any failure, network or database, is printed and nothing else is reported. Rows
                // already stored stay in the list.
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The socket library calls these listeners on its own threads, so every handler hands its
     * database work to viewModelScope instead of touching the DAO directly.
     */
    private fun setupWebSocket() {
        // Without a token no socket is created and none of the listeners below are attached.
        val token = app.prefs.jwtToken ?: return
        // The socket comes from the application object for the current token. resetSocket calls
        // this method again after a token change.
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
                // optString returns an empty string when the key is missing, so such events go to
                // the ignore branch.
                val incomingConvId = data.optString("conversationId")
                if (incomingConvId == conversationId) {
                    // Gson maps the whole event JSON onto MessageDto, and any field it cannot map
                    // sends control to the catch below.
                    val msgDto = gson.fromJson(data.toString(), MessageDto::class.java)
                    // Set conversationId to current so entity matches what the screen expects
                    viewModelScope.launch {
                        // The conversationId is overwritten so the stored row matches what this
                        // screen queries.
                        val updatedDto = msgDto.copy(conversationId = conversationId)
                        // Stores it, and marks an incoming message read unless ghost mode is on.
                        insertAndMarkRead(updatedDto)
                    }
                } else {
                    Log.d("ChatViewModel", "Ignored message for $incomingConvId (we are $conversationId)")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Listener for a translation received over the WebSocket
        socket?.on("chat:message:translated") { args ->
            val data = args[0] as JSONObject
            val messageId = data.getString("messageId")
            val translatedText = data.getString("textTranslated")
            // The update runs in a coroutine because the listener is not in a suspend context.
            viewModelScope.launch {
                updateTranslation(messageId, translatedText)
            }
        }

        // 🎤 Event: an audio transcription was updated
        socket?.on("chat:message:stt_updated") { args ->
            val data = args.getOrNull(0) as? JSONObject ?: return@on
            // Events with a blank messageId or blank text are ignored rather than written as empty
            // values.
            val messageId = data.optString("messageId").takeIf { it.isNotBlank() } ?: return@on
            // Events with a blank messageId or blank text are dropped.
            val sttText   = data.optString("sttText").takeIf { it.isNotBlank() } ?: return@on
            viewModelScope.launch {
                // Runs in a coroutine because the listener is not in a suspend context.
                updateSttText(messageId, sttText)
            }
        }

        // A status update is applied by messageId, so it reaches temporary or server rows whose id
        // matches.
        socket?.on("chat:message:status") { args ->
            val data      = args[0] as? JSONObject ?: return@on
            val messageId = data.optString("messageId").takeIf { it.isNotBlank() } ?: return@on
            val status    = data.optString("status").takeIf { it.isNotBlank() } ?: return@on
            viewModelScope.launch {
                // The raw status string from the event is stored as it arrives.
                dao.updateMessageStatus(messageId, status)
            }
        }

        // Reaction added/updated/removed
        socket?.on("chat:message:reaction") { args ->
            val data = args.getOrNull(0) as? JSONObject ?: return@on
            val messageId = data.optString("messageId") ?: return@on
            // The whole reactions object replaces the stored map. It is not merged with the
            // earlier value.
            val reactionsObj = data.optJSONObject("reactions")
            // When "reactions" is absent, null is passed to the DAO for this message.
            val reactionsJson = reactionsObj?.toString() // store the full reactions map
            viewModelScope.launch {
                dao.updateMessageReactions(messageId, reactionsJson)
            }
        }

        // Connecting only after all listeners are registered means no event, including the connect
        // event, arrives before its handler exists.
        socket?.connect()
    }

    /**
     * Stores the message locally as SENDING, checks the VPN and its proxy, then posts it.
     * When the VPN, the proxy or the request fails, the message is marked CLIENT_RETRY.
     */
    fun sendMessage(text: String) {
        // A call made while a send is still running is dropped, and its text is discarded rather
        // than queued.
        if (_isSending.value) return
        // The busy flag is set inside the coroutine, after the check above has already passed.
        viewModelScope.launch {
            _isSending.value = true
            // This id goes into both the placeholder row and the request, which ties the local row
            // to the server's copy of the message.
            val clientMsgId = UUID.randomUUID().toString()
            // This id only names the local placeholder row. Every later status change and the
            // final delete look the row up by it.
            val tempId = "temp_${System.currentTimeMillis()}"
            // The placeholder carries the time the send started. The conversation preview below
            // uses a second timestamp taken a moment later.
            val ts = nowIsoTimestamp()

            // The placeholder is an outgoing row with status SENDING. Its null positional
            // arguments fill the entity's other fields.
            val optimisticMsg = MessageEntity(
                id = tempId,
                conversationId = conversationId,
                direction = "OUT",
                text = text,
                null,
                null,
                null,
                null,
                status = "SENDING",
                timestamp = ts,
                null,
                clientMsgId = clientMsgId,
            )
            // The row is written before any network check so it shows at once. Every failure path
            // below marks this same row CLIENT_RETRY.
            dao.insertMessages(listOf(optimisticMsg))
            // The conversation preview and unread count change before the network checks. A later
            // failure leaves this preview in place.
            dao.patchConversationMeta(
                id = conversationId,
                preview = text,
                timestamp = nowIsoTimestamp(),
                unreadCount = 0,
            )

            // The screen is asked to scroll as soon as the placeholder exists, before the send has
            // finished.
            _scrollToBottom.value = true

            // These early exits sit outside the try, so each one clears _isSending itself.
            if (!VpnStatusMonitor.isVpnActive(getApplication())) {
                Log.w("ChatViewModel", "sendMessage: VPN not active — marking for CLIENT_RETRY")
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
                _isSending.value = false
                return@launch
            }

            // A null address means no VPN interface address was found, and the send stops before
            // any proxy probe.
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
                    java.net.Socket().use { sock ->
                        sock.connect(InetSocketAddress(proxyIp, VpnTunnelService.PROXY_PORT), 2000)
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
            // The log prints port 1080, while the probe above connects to
            // VpnTunnelService.PROXY_PORT.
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
                    SendMessageRequest(text = text, clientMsgId = clientMsgId),
                )
                dao.insertMessages(listOf(response.toEntity(conversationId)))  // replace optimistic
                // If the server's id equals tempId, the insert already replaced the placeholder,
                // and deleting would remove the server's row.
                if (response.id != tempId) dao.deleteMessageById(tempId)
                // If the server returns PENDING_RETRY (gateway offline)
                // — log a warning, leave the UI unchanged
                if (response.status == "PENDING_RETRY") {
                    Log.w("ChatViewModel", "Message queued for retry (gateway offline)")
                }

                // Ghost Mode: send the read receipt right after sending
                if (app.prefs.ghostModeEnabled) {
                    // This has its own catch so a failed read receipt leaves the sent message as
                    // the server returned it.
                    try {
                        // force = true is passed on this call. loadMessages' call does not pass
                        // it.
                        api.markAsRead("Bearer $token", conversationId, force = true)
                        // Reset unreadCount in Room
                        dao.resetUnreadCount(conversationId)
                    } catch (e: Exception) {
                        Log.w("ChatViewModel", "auto markAsRead after send failed: ${e.javaClass.simpleName}")
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "sendMessage failed (no network?), marking for client retry: ${e.message}")
                // Only the placeholder's status changes here. The preview patched earlier still
                // shows this text.
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * Unlike the automatic read in loadMessages, this call ignores ghost mode and passes true as
     * the third argument.
     */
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

    /**
     * This is public so the screen can refresh the list. It also runs from init and after a
     * successful schedule.
     */
    fun loadScheduledMessages() {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val items = api.listScheduled("Bearer $token", conversationId)
                // The whole list is replaced. If the request fails, the previous list stays.
                _scheduledMessages.value = items
            } catch (e: Exception) {
                Log.w("ChatViewModel", "loadScheduledMessages failed: ${e.message}")
            }
        }
    }

    /**
     * sendAtMillis is epoch milliseconds. It is formatted in UTC before it is sent.
     */
    fun scheduleMessage(text: String, sendAtMillis: Long) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // SimpleDateFormat is not thread-safe, so a new one is built on each call.
                // Locale.US keeps the digits ASCII.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    // UTC makes the literal 'Z' true. For example, 0 millis formats as
                    // "1970-01-01T00:00:00.000Z".
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val isoDate = sdf.format(Date(sendAtMillis))
                api.scheduleMessage("Bearer $token", conversationId, ScheduleMessageRequest(text, isoDate))
                // Success and failure texts are fixed English strings, not resources, and the
                // failure text includes the exception message.
                _scheduleToast.value = "Message scheduled ✓"
                // This starts its own coroutine, so a failed reload doesn't change the success
                // toast.
                loadScheduledMessages()
            } catch (e: Exception) {
                Log.e("ChatViewModel", "scheduleMessage failed: ${e.message}")
                _scheduleToast.value = "Failed to schedule: ${e.message}"
            }
        }
    }

    fun clearScheduleToast() {
        _scheduleToast.value = null
    }

    /**
     * scheduleId is matched against ScheduledMessageResponse.id when the local list is trimmed.
     */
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
                Log.e("ChatViewModel", "cancelScheduled failed: ${e.message}")
                _scheduleToast.value = "Cancel failed: ${e.message}"
            }
        }
    }


    /**
     * Unlike sendOperatorVoice, this inserts no placeholder and sets no busy flag. The message
     * appears only once the server has returned it.
     */
    fun sendVoice(file: File) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // The body is always labelled audio/wav, whatever the file contains.
                val requestFile = file.asRequestBody("audio/wav".toMediaTypeOrNull())
                // The server receives the file under the form field "audio", with the local file
                // name.
                val body = MultipartBody.Part.createFormData("audio", file.name, requestFile)
                val msg = api.sendVoice("Bearer $token", conversationId, body)
                dao.insertMessages(listOf(msg.toEntity(conversationId)))
            } catch (e: Exception) {
                // A failure is only printed. Nothing is added to the list and no error flow is
                // set.
                e.printStackTrace()
            } finally {
                // Runs on every path, including a missing token, a failed upload or a failed
                // insert, so the caller's file is always deleted once this coroutine ends.
                file.delete()
            }
        }
    }

    // ── Chat controls ────────────────────────────────────────────────
    fun setTranslation(isAutoTranslate: Boolean, language: String) {
        // The language and the auto-translate flag are sent together in one settings request.
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // The local database and the flows change only after this call returns without
                // throwing.
                api.updateConversationSettings(
                    "Bearer $token",
                    conversationId,
                    UpdateConversationSettingsRequest(
                        language = language,
                        isAutoTranslate = isAutoTranslate,
                    ),
                )
                // The two DAO writes and the two flow writes happen in this order. A database
                // exception between them leaves the flows unchanged.
                dao.updateConversationLanguage(conversationId, language)
                dao.updateConversationIsAutoTranslate(conversationId, isAutoTranslate)
                _conversationLanguage.value = language
                _isAutoTranslate.value = isAutoTranslate
            } catch (e: Exception) {
                Log.e("ChatViewModel", "setTranslation failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Saves the conversation's comma-separated keywords and the monitoring flag. */
    fun saveKeywords(rawInput: String, enabled: Boolean) {
        // enabled is sent and stored even when the keyword list is empty.
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // Example: " a, ,b ,c," becomes ["a", "b", "c"] and is stored as "a,b,c"; blank
                // input gives an empty list and an empty string.
                val list = rawInput
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                // The server is called first; if it throws, the local row and the flows keep their
                // old values.
                api.setKeywords("Bearer $token", conversationId, KeywordsRequest(list, enabled))
                // The stored form has no spaces around commas, so the flow may differ from what
                // the user typed.
                val newKeywordsStr = list.joinToString(",")
                dao.updateConversationKeywords(conversationId, newKeywordsStr, enabled)
                _keywords.value = newKeywordsStr
                _monitoringEnabled.value = enabled
            } catch (e: Exception) {
                Log.e("ChatViewModel", "saveKeywords failed: ${e.javaClass.simpleName}")
            }
        }
    }


    /**
     * The token is checked first, so without one the mode never changes, not even optimistically.
     */
    fun cycleAiMode() {
        viewModelScope.launch {
            val token = app.prefs.jwtToken ?: return@launch
            // The mode is captured before the change, so the revert below restores this exact
            // value, even if it was an unrecognised one.
            val currentMode = _aiMode.value
            // Cycles DEFAULT → OFF → FORCE_ON → DEFAULT; any unrecognised stored value restarts
            // the cycle at DEFAULT.
            val nextMode = when (currentMode) {
                "DEFAULT" -> "OFF"
                "OFF" -> "FORCE_ON"
                "FORCE_ON" -> "DEFAULT"
                else -> "DEFAULT"
            }
            
            // Optimistic update
            _aiMode.value = nextMode
            // The database row is written before the request, so a reload during the call already
            // shows the new mode.
            dao.updateConversationAiMode(conversationId, nextMode)
            
            // On failure, both the flow and the stored row go back to the mode captured before the
            // change, so the UI and the database agree again.
            try {
                // The call returns a Retrofit Response rather than throwing on non-2xx, so the
                // failure is turned into an HttpException to reach the same revert path.
                val response = api.setConversationAiMode("Bearer $token", conversationId, AiModeRequest(nextMode))
                if (!response.isSuccessful) throw HttpException(response)
            } catch (e: Exception) {
                e.printStackTrace()
                // Revert if error
                val revertedMode = currentMode
                _aiMode.value = revertedMode
                dao.updateConversationAiMode(conversationId, revertedMode)
            }
        }
    }

    /**
     * Only the messages the server returns are stored. Nothing is sent back or deleted.
     */
    fun translateHistory() {
        // Checked before launching, so a call made while a translation is still running starts no
        // second request.
        if (_isTranslatingHistory.value) return
        viewModelScope.launch {
            _isTranslatingHistory.value = true
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // Each returned message is stored as an entity of this conversation.
                val messages = api.translateHistory("Bearer $token", conversationId, limit = 10)
                dao.insertMessages(messages.map { it.toEntity(conversationId) })
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every exit, including the early return for a missing token, so the flag
                // never stays true.
                _isTranslatingHistory.value = false
            }
        }
    }

    // ════════════════════════════════════════════════════
    // Voice send state
    // ════════════════════════════════════════════════════

    fun sendOperatorVoice(file: File) {
        // The flag is set inside the launched coroutine, not here.
        if (_isSendingVoice.value) return  // ignore while a voice upload is in progress

        viewModelScope.launch {
            _isSendingVoice.value = true
            // This id names only the placeholder row. The update and delete below target it.
            val tempId = "temp_voice_${System.currentTimeMillis()}"
            // This random id is stored on the placeholder and sent with the upload.
            val trackingId = UUID.randomUUID().toString()

            try {
                // A missing token ends the coroutine before anything is inserted, but finally
                // still clears the flag and deletes the file.
                val token = app.prefs.jwtToken ?: return@launch
                
                // 1. Optimistic Insert
                val localMsg = MessageEntity(
                    id = tempId,
                    conversationId = conversationId,
                    direction = "OUT",
                    text = "🎤 Загрузка...", // Placeholder text
                    mediaType = "VOICE",
                    status = "SENDING",
                    timestamp = nowIsoTimestamp(),
                    clientMsgId = trackingId
                )
                // The placeholder has mediaType VOICE and fixed placeholder text until the
                // server's row replaces it.
                dao.insertMessages(listOf(localMsg))
                
                // Patch preview
                dao.patchConversationMeta(conversationId, "🎤 Голосовое сообщение", nowIsoTimestamp(), 0)
                
                // The screen is asked to scroll once the placeholder and the preview are in place,
                // before the upload starts.
                _scrollToBottom.value = true

                // 2. Network Call
                val requestFile = file.asRequestBody("audio/wav".toMediaTypeOrNull())
                // The server receives the audio under the form field "audio", with the local file
                // name.
                val audioPart = MultipartBody.Part.createFormData("audio", file.name, requestFile)
                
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
                // The stack trace is printed and no error flow is set, so the only visible sign of
                // failure is the row's status.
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

    /**
     * The token and conversation are read before launching, so a token that arrives later is not
     * picked up by this call.
     */
    fun sendMedia(uri: Uri, context: Context) {
        // Without a token or conversation the call does nothing and reports no error.
        val token = app.prefs.jwtToken ?: return
        val convId = conversationId ?: return

        viewModelScope.launch {
            _isSendingMedia.value = true
            // The same id goes into the optimistic row and the upload request, tying the local
            // placeholder to the server's copy.
            val clientMessageId = UUID.randomUUID().toString()
            // This id names only the placeholder row. The status update in the catch and the final
            // delete target it.
            val tempId = "temp_media_${System.currentTimeMillis()}"

            try {
                // Read file bytes
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: throw Exception("Cannot open file")
                // The whole content is read into memory before the size check, so a large file is
                // fully loaded before it is rejected.
                val bytes = inputStream.readBytes()
                inputStream.close()

                // 52_428_800 = 50 × 1024 × 1024. This returns before any optimistic row is
                // inserted, so an oversized file leaves nothing in the list.
                if (bytes.size > 52_428_800) { // 50 MB
                    // This one string resource reports every oversized file, image or video.
                    _mediaError.value = context.getString(R.string.error_video_too_large)
                    _isSendingMedia.value = false
                    return@launch
                }

                // Fallback when the resolver reports no type. This also picks the IMAGE kind and
                // the default file name.
                val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
                // The provider's display name wins. The defaults apply only when no name can be
                // found.
                val fileName    = getFileNameFromUri(context, uri)
                    ?: if (contentType.startsWith("video/")) "video.mp4" else "image.jpg"

                // Optimistic message
                val optimistic = MessageEntity(
                    tempId, convId, "OUT", fileName, null, null, null,
                    if (contentType.startsWith("video/")) "VIDEO" else "IMAGE",
                    "SENDING", nowIsoTimestamp(),
                    null, null, null, null, null, clientMessageId
                )
                // The placeholder's text field holds the file name, and its media kind is VIDEO
                // for video/ types and IMAGE for anything else.
                dao.insertMessages(listOf(optimistic))
                _scrollToBottom.value = true

                // The already-read bytes are reused for the upload, so the URI is not opened a
                // second time.
                val requestBody = bytes.toRequestBody(contentType.toMediaTypeOrNull())
                // The server receives the upload under the form field "file".
                val multipart   = MultipartBody.Part.createFormData("file", fileName, requestBody)

                // clientMessageId is passed as its own argument, separate from the multipart body.
                val result = api.sendMedia("Bearer $token", convId, clientMessageId, multipart)
                dao.insertMessages(listOf(result.toEntity(convId)))
                // The server row is stored before the temporary row is removed, so the message
                // never vanishes from the list. When the server echoes the temporary id, that row
                // was just overwritten and must not be deleted.
                if (result.id != tempId) dao.deleteMessageById(tempId)

            } catch (e: Exception) {
                // The optimistic row stays in the list with this status rather than being removed.
                dao.updateMessageStatus(tempId, "CLIENT_RETRY")
                // A failure before the placeholder was inserted, such as an unreadable URI,
                // changes no row and only sets the error text.
                _mediaError.value = e.message ?: "Upload failed"
            } finally {
                // This runs on success, failure and the early size return alike.
                _isSendingMedia.value = false
            }
        }
    }

    /**
     * Without a stored token the call returns at once, with no request and no error.
     */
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
                // The resource string replaces the exception's own message, so the cause is not
                // shown.
                _error.value = app.getString(R.string.error_delete_message)
            }
        }
    }

    /**
     * "content" URIs ask the provider for DISPLAY_NAME and "file" URIs use the last path segment.
     * Any other scheme gives null, and the caller then picks a default name.
     */
    private fun getFileNameFromUri(context: Context, uri: Uri): String? = when (uri.scheme) {
        "content" -> context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            // getColumnIndex returns -1 when the provider lacks DISPLAY_NAME, giving null here.
            if (nameIndex >= 0) cursor.getString(nameIndex) else null
        }
        "file" -> uri.lastPathSegment
        else   -> null
    }
    // ── Reactions ─────────────────────────────────────────────────────────────
    fun sendReaction(message: MessageEntity, emoji: String) {
        // Without a token nothing is launched. A failure writes the exception's message to _error,
        // and a null message leaves no error shown.
        val token = app.prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                sendReaction(message, emoji, token)
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * Example: from {"👍":["A","B"],"❤️":["C"]}, sender A with emoji "❤️" gives
     * {"👍":["B"],"❤️":["C","A"]}. Sender B with an empty emoji on {"👍":["B"]} gives null.
     * Re-sending the sender's current emoji moves them to the end of the same list.
     */
    internal fun updateReactionsLocally(
        reactionsJson: String?,
        senderPhone: String,
        emoji: String
    ): String? {
        // TypeToken keeps the generic map type, so Gson builds String-to-list entries instead of
        // raw objects.
        val type = object : TypeToken<MutableMap<String, MutableList<String>>>() {}.type
        val reactions: MutableMap<String, MutableList<String>> = if (reactionsJson != null) {
            val map: Map<String, List<String>> = gson.fromJson(reactionsJson, type)
            // Copied into mutable lists so the removal and add below can change them.
            map.mapValues { it.value.toMutableList() }.toMutableMap()
        } else {
            mutableMapOf()
        }
        // Remove existing reaction from the same sender
        val emojisToRemove = mutableListOf<String>()
        // Each sender keeps at most one reaction: the sender is taken out of every emoji list, and
        // lists left empty are dropped.
        for (key in reactions.keys) {
            reactions[key]?.remove(senderPhone)
            if (reactions[key]?.isEmpty() == true) {
                emojisToRemove.add(key)
            }
        }
        // Removed in a second pass because removing keys while iterating them would throw.
        for (key in emojisToRemove) {
            reactions.remove(key)
        }

        // Add new reaction if not empty
        if (emoji.isNotEmpty()) {
            // getOrPut creates the list the first time an emoji is used. The sender is appended to
            // the end.
            reactions.getOrPut(emoji) { mutableListOf() }.add(senderPhone)
        }
        // Null rather than "{}" when no reactions remain.
        return if (reactions.isEmpty()) null else gson.toJson(reactions)
    }


    /**
     * Without a token nothing is launched. On success only the stored STT text of this message
     * changes.
     */
    fun transcribeMessage(message: MessageEntity) {
        val token = app.prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                val response = api.transcribeMessage(
                    "Bearer $token",
                    conversationId,
                    TranscribeMessageRequest(message.id)
                )
                // The local row is updated straight from the response, without waiting for the
                // socket's stt_updated event.
                dao.updateMessageSttText(message.id, response.sttText)
            } catch (e: Exception) {
                // Failures are only logged, and the stored message stays as it was.
                e.printStackTrace()
            }
        }
    }

    /**
     * Without a token nothing is launched. On success only the stored translation of this message
     * changes.
     */
    fun translateMessage(message: MessageEntity) {
        val token = app.prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                val response = api.translateMessage(
                    "Bearer $token",
                    conversationId,
                    TranslateMessageRequest(message.id)
                )
                // The local row is updated directly. A later chat:message:translated event for the
                // same message overwrites it.
                dao.updateMessageTranslation(message.id, response.textTranslated)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * expectedActionRevision is sent so the server can reject the approval with 409 when the draft
     * has moved on.
     */
    fun approveCatalogDraft(messageId: String, editedText: String?, expectedActionRevision: Int) {
        // A second call for the same message while one is in flight returns here, so a double tap
        // sends one request.
        if (messageId in _inFlightActionMessageIds.value) return
        // The id is added on the calling thread before launching, so the check above and this add
        // cannot interleave with another caller on the same thread.
        _inFlightActionMessageIds.value = _inFlightActionMessageIds.value + messageId
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val response = api.approveCatalogDraft(
                    "Bearer $token",
                    conversationId,
                    messageId,
                    ApproveCatalogDraftRequest(editedText, expectedActionRevision)
                )
                // Apply the returned revision and delivery state to the cached message
                val currentMsg = messages.value.find { it.id == messageId }
                // If the message is not in the current list, the local patch is skipped and only
                // the reload below updates it.
                if (currentMsg != null) {
                    // A message with no readable catalog view starts from a default
                    // CatalogViewDto, which the copy then fills.
                    val currentCatalog = currentMsg.getCatalogView(gson)
                    // After approval, approve and edit are closed, and retry is offered only for
                    // DEFINITIVE_FAILURE or UNKNOWN.
                    val updatedCatalog = (currentCatalog ?: CatalogViewDto()).copy(
                        actionRevision = response.actionRevision,
                        deliveryState = response.deliveryState,
                        canApprove = false,
                        canEdit = false,
                        canRetry = response.deliveryState == "DEFINITIVE_FAILURE" || response.deliveryState == "UNKNOWN"
                    )
                    // A null editedText keeps the message's current text. Only the catalog JSON
                    // and the text are changed.
                    val updatedMsg = currentMsg.copy(
                        catalogMetaJson = gson.toJson(updatedCatalog),
                        text = editedText ?: currentMsg.text
                    )
                    // The patched copy keeps the original id, so it is written in place of the
                    // cached message.
                    dao.insertMessages(listOf(updatedMsg))
                }
                // The reload runs after the local patch, so the server's full state follows the
                // immediate update.
                loadMessages()
            } catch (e: HttpException) {
                when (e.code()) {
                    // A 400 is treated as rejected draft text and gets its own message.
                    400 -> _error.value = app.getString(R.string.catalog_draft_invalid_text_error)
                    // The revision sent is stale, so messages are reloaded to pick up the current
                    // one.
                    409 -> {
                        _error.value = app.getString(R.string.catalog_draft_stale_error)
                        loadMessages() // force reload
                    }
                    else -> _error.value = app.getString(R.string.catalog_draft_approve_generic_error)
                }
            } catch (e: Exception) {
                _error.value = app.getString(R.string.catalog_draft_approve_generic_error)
            } finally {
                // Runs on every exit, including the early return when no token is stored, so the
                // message can be approved again afterwards.
                _inFlightActionMessageIds.value = _inFlightActionMessageIds.value - messageId
            }
        }
    }

    /**
     * The revision goes to the server, which answers 409 when it is stale. That case is handled
     * below.
     */
    fun rejectCatalogDraft(messageId: String, expectedActionRevision: Int) {
        // Only one reject or resend may run per message at a time; a second tap while one is
        // pending is dropped.
        if (_inFlightActionMessageIds.value.contains(messageId)) return
        _inFlightActionMessageIds.value = _inFlightActionMessageIds.value + messageId
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                api.rejectCatalogDraft(
                    "Bearer $token",
                    conversationId,
                    messageId,
                    RejectCatalogDraftRequest(expectedActionRevision)
                )
                // The message is looked up in the flow's current value. An id missing from it
                // skips the local patch.
                val currentMsg = messages.value.find { it.id == messageId }
                if (currentMsg != null) {
                    // Rejected messages should no longer expose executable actions.
                    val existingCatalog = currentMsg.getCatalogView(gson) ?: CatalogViewDto()
                    // Only the reject, retry and resend flags are cleared. The revision and
                    // delivery state keep their cached values until the reload.
                    val updatedCatalog = existingCatalog.copy(
                        canReject = false,
                        canRetry = false,
                        canResend = false
                    )
                    val updatedMsg = currentMsg.copy(catalogMetaJson = gson.toJson(updatedCatalog))
                    dao.insertMessages(listOf(updatedMsg))
                }
                // After a success, the full reload brings in whatever else the server changed.
                loadMessages()
            } catch (e: HttpException) {
                // A 409 means expectedActionRevision no longer matches the server, so the list is
                // reloaded to show the current state.
                if (e.code() == 409) {
                    _error.value = app.getString(R.string.catalog_draft_stale_error)
                    loadMessages()
                } else {
                    _error.value = app.getString(R.string.catalog_draft_reject_generic_error)
                }
            } catch (e: Exception) {
                _error.value = app.getString(R.string.catalog_draft_reject_generic_error)
            } finally {
                // This runs on every exit, including the missing-token return, so the message is
                // never left locked.
                _inFlightActionMessageIds.value = _inFlightActionMessageIds.value - messageId
            }
        }
    }

    /**
     * previousEffectId is passed through to the server as given. confirmUnknown defaults to false
     * and is set to true by the caller only after a 400 asks for it.
     */
    fun resendCatalogDraft(messageId: String, previousEffectId: String, confirmUnknown: Boolean = false) {
        if (_inFlightActionMessageIds.value.contains(messageId)) return
        _inFlightActionMessageIds.value = _inFlightActionMessageIds.value + messageId
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                // confirmUnknown is sent as null rather than false unless the caller confirms.
                val response = api.resendCatalogDraft(
                    "Bearer $token",
                    conversationId,
                    messageId,
                    ResendCatalogDraftRequest(
                        previousEffectId,
                        if (confirmUnknown) true else null
                    )
                )
                // Store the server's revision and delivery state on the older message.
                val currentMsg = messages.value.find { it.id == messageId }
                // A missing message skips the local patch. The reload below still runs.
                if (currentMsg != null) {
                    val existingCatalog = currentMsg.getCatalogView(gson) ?: CatalogViewDto()
                    // Resend is offered again only for DEFINITIVE_FAILURE or UNKNOWN. Reject and
                    // retry are closed whatever the result.
                    val updatedCatalog = existingCatalog.copy(
                        actionRevision = response.actionRevision,
                        deliveryState = response.deliveryState,
                        canReject = false,
                        canRetry = false,
                        canResend = when (response.deliveryState) {
                            "DEFINITIVE_FAILURE", "UNKNOWN" -> true
                            else -> false
                        },
                    )
                    // The patched copy keeps the original id and text. Only catalogMetaJson
                    // changes.
                    val updatedMsg = currentMsg.copy(catalogMetaJson = gson.toJson(updatedCatalog))
                    dao.insertMessages(listOf(updatedMsg))
                }
                // Reload so the list shows any new message the resend produced.
                loadMessages()
            } catch (e: HttpException) {
                when (e.code()) {
                    // A 400 is reported as needing confirmation; the caller can then retry with
                    // confirmUnknown set to true.
                    400 -> _error.value = app.getString(R.string.catalog_draft_unknown_confirm_required)
                    // A stale revision shows the stale-draft message and reloads, as approve and
                    // reject do.
                    409 -> {
                        _error.value = app.getString(R.string.catalog_draft_stale_error)
                        loadMessages()
                    }
                    else -> _error.value = app.getString(R.string.catalog_draft_resend_generic_error)
                }
            } catch (e: Exception) {
                _error.value = app.getString(R.string.catalog_draft_resend_generic_error)
            } finally {
                _inFlightActionMessageIds.value = _inFlightActionMessageIds.value - messageId
            }
        }
    }

    /**
     * Example: 1500 ms after the epoch formats as "1970-01-01T00:00:01.500Z". Placeholders, the
     * conversation preview and the optimistic voice row all take their time from here.
     */
    private fun nowIsoTimestamp(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // literal Z is correct only because the zone is forced to UTC.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Only this screen's socket reference is cleared. The coroutines in viewModelScope are
     * cancelled by the framework.
     */
    override fun onCleared() {
        super.onCleared()
        // off() also removes all listeners, so none fire after the ViewModel is cleared.
        socket?.disconnect()
        socket?.off()
    }

    /**
     * The old connection and its listeners are removed before a new one is set up, so the old
     * listeners cannot fire alongside the new ones.
     */
    internal fun resetSocket() {
        // The old socket is disconnected and stripped of listeners before setupWebSocket reads the
        // current token and attaches new ones.
        socket?.disconnect()
        socket?.off()
        socket = null
        setupWebSocket()
    }

    // ─── Factory ─────────────────────────────────────────────────────────────
    companion object {
        /**
         * This factory is for call sites that pass conversationId and phone directly instead of
         * using the SavedStateHandle constructor.
         */
        fun provideFactory(
            application: Application,
            conversationId: String,
            phone: String?
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked. It holds only when the requested class is ChatViewModel or a
            // supertype.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(application, conversationId, phone) as T
        }
    }

}
