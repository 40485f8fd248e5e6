/*
 * Backs the inbox screen by keeping the Room conversation cache in step with the server and
 * exposing everything the UI shows as StateFlows. Conversations come from the REST API into the
 * DAO, either on explicit loads or when socket events arrive. The UI reads them back through
 * Room-backed flows, combined with an in-memory map of deal stages keyed by phone. Settings
 * toggles, secret-folder moves and deal-stage edits each call the API and then either apply the
 * server's answer or roll back. It also plays cached voice previews through one MediaPlayer,
 * tracks preview dialogs, and can watch the contacts provider to re-run phone-book sync.
 */
package com.drarevo.app.ui.inbox

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarevo.app.DrarevoApp
import com.drarevo.app.R
import com.drarevo.app.data.toEntity
import com.drarevo.app.data.toFullUrl
import com.drarevo.app.data.api.CreateDealForPhoneRequest
import com.drarevo.app.data.api.DealStageInfo
import com.drarevo.app.data.api.EnsureConversationRequest
import com.drarevo.app.data.api.LastMessageData
import com.drarevo.app.data.api.UpdateDealStageRequest
import com.drarevo.app.data.api.UpdateOrgSettingsRequest
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.util.PhoneBookSyncManager
import io.socket.client.Socket
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

/**
 * Construction starts the network loads and the socket, and onCleared tears down the socket,
 * player and contacts observer. The Application must be a DrarevoApp, because the constructor
 * casts it and would throw ClassCastException otherwise.
 */
class InboxViewModel(application: Application) : AndroidViewModel(application) {

    internal val app = application as DrarevoApp
    private val api = app.api
    private val db = app.database
    internal val dao = db.chatDao()
    private val gson = Gson()

    private var socket: Socket? = null
    /**
     * The one player for voice previews. startPlayback calls stopPlayback before each new start,
     * which releases it and sets it back to null.
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Id of the conversation whose voice preview is playing, or null. toggleVoicePlayback compares
     * against it to choose between stopping and starting.
     */
    internal val _playingConversationId = MutableStateFlow<String?>(null)
    val playingConversationId: StateFlow<String?> = _playingConversationId.asStateFlow()
    /**
     * Id of the conversation whose preview audio is being fetched. startPlayback sets it before
     * the download begins.
     */
    internal val _isAudioLoading = MutableStateFlow<String?>(null)
    val isAudioLoading: StateFlow<String?> = _isAudioLoading.asStateFlow()
    private var currentPlayingUrl: String? = null

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedTab = MutableStateFlow(0) // 0 = Chats, 1 = Groups
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the Room query alive for 5 s after the last collector leaves, so
     * a short gap such as a configuration change does not restart it. Until Room emits, collectors
     * see emptyList().
     */
    val conversations = dao.getRegularConversations()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Deal stages mapped phone → DealStageInfo.
    // Combined with conversations in displayList so badges update reactively.
    private val _dealStages = MutableStateFlow<Map<String, DealStageInfo>>(emptyMap())
    /**
     * changeDealStage and createDealForContact return silently while this is still null, that is,
     * until loadDealStages has fetched the workspace once.
     */
    private var workspaceId: String? = null  // cached after first successful fetch

    /**
     * buildDisplayList also receives app.prefs, but prefs are only read when conversations or
     * _dealStages emits. A change in prefs alone does not rebuild the list.
     */
    val displayList = combine(conversations, _dealStages) { convos, stages ->
        buildDisplayList(convos, app.prefs, stages)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Unread total for secret conversations, with the same 5 s grace period and a starting value
     * of 0.
     */
    val secretUnreadCount = dao.getSecretUnreadCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Filled only by loadGroups. It is internal, so other code in this module can also write it.
     */
    internal val _groups = MutableStateFlow<List<GroupWithConversation>>(emptyList())
    val groups: StateFlow<List<GroupWithConversation>> = _groups.asStateFlow()

    private val _isLoadingGroups = MutableStateFlow(false)
    val isLoadingGroups: StateFlow<Boolean> = _isLoadingGroups.asStateFlow()

    private val _agentsPaused = MutableStateFlow(false)
    val agentsPaused: StateFlow<Boolean> = _agentsPaused.asStateFlow()

    private val _sttEnabled = MutableStateFlow(true)
    val sttEnabled: StateFlow<Boolean> = _sttEnabled.asStateFlow()

    private val _isTogglingStt = MutableStateFlow(false)
    val isTogglingStt: StateFlow<Boolean> = _isTogglingStt.asStateFlow()

    private val _isTogglingAi = MutableStateFlow(false)
    val isTogglingAi: StateFlow<Boolean> = _isTogglingAi.asStateFlow()

    /**
     * Starts from the locally stored value, so the UI has something to show before loadSettings
     * returns. loadSettings and toggleGhostMode write the server's value back to prefs for the
     * next construction.
     */
    private val _ghostMode = MutableStateFlow(app.prefs.ghostModeEnabled)
    val ghostMode: StateFlow<Boolean> = _ghostMode.asStateFlow()

    private val _isTogglingGhost = MutableStateFlow(false)
    val isTogglingGhost: StateFlow<Boolean> = _isTogglingGhost.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in declaration order. So the properties
     * declared below this block are not yet initialized while it runs: the dialog flags, preview
     * flows, contactsObserver and dealStageChangeInFlight. Code reached synchronously from here
     * must only use properties declared above it.
     */
    init {
        loadConversations()
        loadSettings()
        triggerPhoneBookSyncIfNeeded()
        setupSocket()
        loadDealStages()
    }

    /**
     * Replaces any existing socket, registers four listeners and connects. With no stored JWT it
     * returns at once, and the inbox then receives no live updates.
     */
    private fun setupSocket() {
        val token = app.prefs.jwtToken ?: return
        // Disconnecting the previous instance and removing all its listeners first means a
        // repeated call does not leave old handlers firing next to the new ones.
        socket?.disconnect()
        socket?.off()
        socket = app.getSocket(token)

        // Handled by fetching the whole conversation list. The token is read when the event
        // arrives, not when the listener was registered. DTOs that fail toEntity are dropped
        // silently, and nothing is written when the response has no primaryGatewayId.
        socket?.on("history:imported") {
            Log.d("InboxViewModel", "history:imported received — refreshing conversations")
            viewModelScope.launch {
                try {
                    val activeToken = app.prefs.jwtToken ?: return@launch
                    val response = api.getConversations("Bearer $activeToken")
                    val entities = response.items.mapNotNull { dto ->
                        try { dto.toEntity() } catch (_: Exception) { null }
                    }
                    response.primaryGatewayId?.let { gatewayId ->
                        dao.syncGatewayConversations(gatewayId, entities)
                    }
                } catch (e: Exception) {
                    Log.e("InboxViewModel", "history:imported reload failed: ${e.message}")
                }
            }
        }

        // Server-pushed conversation update: applied to Room directly,
        // with a full reload when the payload is incomplete.
        socket?.on("chat:conversation_updated") { args ->
            val data = (args.firstOrNull() as? JSONObject) ?: run {
                // A missing or non-JSON first argument triggers the same full fetch as
                // history:imported; return@on then ends handling of this event.
                Log.w("InboxViewModel", "chat:conversation_updated: no payload, fallback to full reload")
                viewModelScope.launch {
                    try {
                        val activeToken = app.prefs.jwtToken ?: return@launch
                        val response = api.getConversations("Bearer $activeToken")
                        val entities = response.items.mapNotNull { dto ->
                            try { dto.toEntity() } catch (_: Exception) { null }
                        }
                        response.primaryGatewayId?.let { gatewayId ->
                            dao.syncGatewayConversations(gatewayId, entities)
                        }
                    } catch (e: Exception) {
                        Log.e("InboxViewModel", "chat:conversation_updated full reload failed: ${e.message}")
                    }
                }
                return@on
            }
            // optString returns an empty string for a missing key, so takeIf turns both an absent
            // id and a blank id into null. Either case leads to another full fetch.
            val conversationId = data.optString("id").takeIf { it.isNotBlank() }
            if (conversationId == null) {
                Log.w("InboxViewModel", "chat:conversation_updated: missing id, fallback to full reload")
                viewModelScope.launch {
                    try {
                        val activeToken = app.prefs.jwtToken ?: return@launch
                        val response = api.getConversations("Bearer $activeToken")
                        val entities = response.items.mapNotNull { dto ->
                            try { dto.toEntity() } catch (_: Exception) { null }
                        }
                        response.primaryGatewayId?.let { gatewayId ->
                            dao.syncGatewayConversations(gatewayId, entities)
                        }
                    } catch (e: Exception) {
                        Log.e("InboxViewModel", "chat:conversation_updated full reload failed: ${e.message}")
                    }
                }
                return@on
            }
            // -1 marks an absent unreadCount, because 0 is a real count. A missing lastMessageAt
            // becomes an empty string.
            val unreadCount = data.optInt("unreadCount", -1)
            val lastMessagePreview = data.optString("lastMessagePreview", "")
            val lastMessageAt = data.optString("lastMessageAt", "")
            val lastMessageJson = data.optJSONObject("lastMessage")?.toString()
            Log.d("InboxViewModel", "chat:conversation_updated: convId=$conversationId unread=$unreadCount hasLastMessage=${lastMessageJson != null}")

            // There are three cases. With both a count of 0 or more and a timestamp,
            // PatchConversationMeta is built with this view model and the parsed fields and then
            // invoked. With only a lastMessage object, UpdateLastMessageJson gets its JSON text.
            // Otherwise the list is fetched again. For example, {id:"c1", unreadCount:0,
            // lastMessageAt:"…"} takes the first branch, while {id:"c1", unreadCount:3} takes the
            // last.
            if (unreadCount >= 0 && lastMessageAt.isNotBlank()) {
                viewModelScope.launch {
                    PatchConversationMeta(this@InboxViewModel, conversationId, lastMessagePreview, lastMessageAt, unreadCount, lastMessageJson)()
                }
            } else if (lastMessageJson != null) {
                // Only the last message is known — upsert the conversation from it.
                viewModelScope.launch { UpdateLastMessageJson(this@InboxViewModel, conversationId, lastMessageJson)() }
            } else {
                // no payload at all — fallback to full reload
                viewModelScope.launch {
                    try {
                        val activeToken = app.prefs.jwtToken ?: return@launch
                        val response = api.getConversations("Bearer $activeToken")
                        val entities = response.items.mapNotNull { dto ->
                            try { dto.toEntity() } catch (_: Exception) { null }
                        }
                        response.primaryGatewayId?.let { gatewayId ->
                            dao.syncGatewayConversations(gatewayId, entities)
                        }
                    } catch (e: Exception) {
                        Log.e("InboxViewModel", "chat:conversation_updated full reload failed: ${e.message}")
                    }
                }
            }
        }

        // Contact or group avatar changed: update the cached avatar URL in Room.
        socket?.on("contact:avatar_updated") { args ->
            val data = (args.firstOrNull() as? JSONObject) ?: return@on
            // Events whose type is neither contact nor group are logged and otherwise ignored.
            val type = data.optString("type")
            // An empty avatarUrl becomes null and reaches the DAO as null. A non-empty path is
            // expanded with toFullUrl.
            val avatarPath = data.optString("avatarUrl").takeIf { it.isNotEmpty() }
            val avatarUrl = avatarPath?.toFullUrl()
            Log.d("InboxViewModel", "contact:avatar_updated type=$type url=$avatarPath")
            viewModelScope.launch {
                when (type) {
                    "contact" -> {
                        // An event without a contactId is dropped. phone is optional and is passed
                        // as null when empty.
                        val contactId = data.optString("contactId").takeIf { it.isNotEmpty() } ?: return@launch
                        val phone = data.optString("phone").takeIf { it.isNotEmpty() }
                        dao.updateContactAvatarByContactId(contactId, avatarUrl, phone)
                    }
                    "group" -> {
                        val groupJid = data.optString("groupJid").takeIf { it.isNotEmpty() } ?: return@launch
                        dao.updateContactAvatarByGroupJid(groupJid, avatarUrl)
                    }
                }
            }
        }

        // Socket.io emits EVENT_CONNECT on the first connection as well as after reconnects. So
        // this fetch also runs right after setupSocket, alongside the loads started in init.
        socket?.on(Socket.EVENT_CONNECT) {
            // Socket (re)connected — refresh conversations to fill any missed events.
            Log.d("InboxViewModel", "Socket (re)connected — reloading conversations")
            viewModelScope.launch {
                try {
                    val tk = app.prefs.jwtToken ?: return@launch
                    val response = api.getConversations("Bearer $tk")
                    val entities = response.items.mapNotNull { dto ->
                        try { dto.toEntity() } catch (_: Exception) { null }
                    }
                    response.primaryGatewayId?.let { gatewayId ->
                        dao.syncGatewayConversations(gatewayId, entities)
                    }
                } catch (e: Exception) {
                    Log.e("InboxViewModel", "socket-reconnect reload failed: ${e.message}")
                }
            }
        }

        // All listeners are registered before connect, so early events, including EVENT_CONNECT
        // itself, have a handler.
        socket?.connect()
    }

    /**
     * Calls onComplete with the conversation id of a one-to-one chat, creating the chat on the
     * server if needed. Bad input and failures set _error instead.
     */
    fun startDirectChat(phone: String, onComplete: (String) -> Unit) {
        // Strips every non-digit. "+1 555 010 2030" becomes "15550102030" (11 digits, accepted),
        // while "12-34" becomes "1234" and fails the length check below.
        val cleanPhone = phone.replace(Regex("\\D"), "")
        if (cleanPhone.length < 7) {
            _error.value = "Введите корректный номер телефона"
            return
        }
        
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // With no token the coroutine ends quietly: no error is set and onComplete is not
                // called. The finally block still clears _isLoading.
                val token = app.prefs.jwtToken ?: return@launch
                val gateways = api.getGateways("Bearer $token")
                // Preference order is primary and ONLINE, then any ONLINE, then primary in any
                // status, then the first gateway. With [A primary OFFLINE, B ONLINE] the second
                // rule picks B. An empty list yields null.
                val gatewayId = gateways.firstOrNull { it.isPrimary && it.status == "ONLINE" }?.id 
                    ?: gateways.firstOrNull { it.status == "ONLINE" }?.id
                    ?: gateways.firstOrNull { it.isPrimary }?.id
                    ?: gateways.firstOrNull()?.id
                
                if (gatewayId == null) {
                    _error.value = "Нет доступных шлюзов"
                    return@launch
                }
                
                // A local conversation for this phone on the chosen gateway is opened with no
                // network call.
                val exactMatch = dao.getConversationByPhoneAndGateway(cleanPhone, gatewayId)
                if (exactMatch != null) {
                    onComplete(exactMatch.id)
                } else {
                    val response = api.ensureConversation("Bearer $token", EnsureConversationRequest(gatewayId, cleanPhone))
                    // loadConversations runs in its own coroutine and is not awaited.
                    // withTimeoutOrNull caps the wait on findConversation(response) at 3000 ms.
                    // onComplete receives response.conversationId whether that wait finishes or
                    // times out.
                    loadConversations()
                    withTimeoutOrNull(3000) { findConversation(response) }
                    onComplete(response.conversationId)
                }
            } catch (e: Exception) {
                Log.e("InboxViewModel", "startDirectChat failed: ${e.message}")
                _error.value = "Ошибка: ${e.localizedMessage}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadConversations() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clearing the error first means a stale message from an earlier failure disappears as
            // soon as a new load starts.
            _error.value = null
            try {
                val token = app.prefs.jwtToken
                Log.d("InboxViewModel", "token present=${token != null}")
                if (token == null) {
                    Log.e("InboxViewModel", "JWT token is NULL")
                    _error.value = app.getString(R.string.inbox_not_authorized)
                    return@launch
                }
                val response = api.getConversations("Bearer $token")
                Log.d("InboxViewModel", "API returned ${response.items.size} conversations, primaryGatewayId=${response.primaryGatewayId}")
                // One malformed DTO is logged and skipped, instead of failing the whole refresh.
                val entities = response.items.mapNotNull { dto ->
                    try { dto.toEntity() } catch (e: Exception) {
                        Log.e("InboxViewModel", "toEntity failed for ${dto.id}: ${e.message}")
                        null
                    }
                }
                val gatewayId = response.primaryGatewayId
                if (gatewayId != null) {
                    Log.d("InboxViewModel", "Syncing ${entities.size} entities for gateway $gatewayId")
                    dao.syncGatewayConversations(gatewayId, entities)
                } else {
                    Log.d("InboxViewModel", "No primary gateway — clearing local conversations")
                    // With no primary gateway the DAO still receives a sync call, for the
                    // placeholder id "__none__" with an empty list. The socket-triggered fetches
                    // skip the DAO entirely in this case.
                    dao.syncGatewayConversations("__none__", emptyList())
                }
            } catch (e: Exception) {
                // The message includes the exception class, for example "SocketTimeoutException:
                // timeout", and is shown through _error.
                val errorMsg = "${e::class.simpleName}: ${e.message}"
                Log.e("InboxViewModel", "loadConversations FAILED: $errorMsg")
                _error.value = errorMsg
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Reads the three organisation flags once. On failure they keep their initial values: agents
     * not paused, STT on, and ghost mode from prefs.
     */
    private fun loadSettings() {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val settings = api.getOrgSettings("Bearer $token")
                _agentsPaused.value = settings.agentsPaused
                _sttEnabled.value = settings.sttEnabled
                _ghostMode.value = settings.ghostMode
                app.prefs.ghostModeEnabled = settings.ghostMode
            } catch (e: Exception) {
                Log.e("InboxViewModel", "loadSettings failed: ${e.message}")
            }
        }
    }

    /**
     * The _isTogglingStt check rejects calls while a request is outstanding. The new value comes
     * from the server's response rather than from !current, so the switch shows what the server
     * stored. On failure the old value stays.
     */
    fun toggleSttEnabled() {
        Log.d("InboxViewModel", "toggleSttEnabled() called. Current _isTogglingStt=${_isTogglingStt.value}")
        if (_isTogglingStt.value) return
        viewModelScope.launch {
            _isTogglingStt.value = true
            try {
                val token = app.prefs.jwtToken
                Log.d("InboxViewModel", "toggleSttEnabled: token is ${if (token == null) "NULL" else "PRESENT"}")
                if (token == null) return@launch
                val current = _sttEnabled.value
                Log.d("InboxViewModel", "toggleSttEnabled: current=$current, sending PATCH with sttEnabled=${!current}")
                val res = api.updateOrgSettings("Bearer $token", UpdateOrgSettingsRequest(sttEnabled = !current))
                Log.d("InboxViewModel", "toggleSttEnabled: success. New sttEnabled=${res.sttEnabled}")
                _sttEnabled.value = res.sttEnabled
            } catch (e: Exception) {
                Log.e("InboxViewModel", "toggleSttEnabled failed: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
            } finally {
                _isTogglingStt.value = false
            }
        }
    }

    /**
     * Same pattern as toggleSttEnabled, guarded by _isTogglingAi and applied to agentsPaused.
     */
    fun toggleAgentsPaused() {
        if (_isTogglingAi.value) return
        viewModelScope.launch {
            _isTogglingAi.value = true
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val current = _agentsPaused.value
                val updated = api.updateOrgSettings("Bearer $token", UpdateOrgSettingsRequest(agentsPaused = !current))
                _agentsPaused.value = updated.agentsPaused
            } catch (e: Exception) {
                Log.e("InboxViewModel", "toggleAgentsPaused failed: ${e.javaClass.simpleName}")
            } finally {
                _isTogglingAi.value = false
            }
        }
    }

    /**
     * Same pattern again. The result is also written to prefs, so the next view model starts with
     * it.
     */
    fun toggleGhostMode() {
        if (_isTogglingGhost.value) return
        viewModelScope.launch {
            _isTogglingGhost.value = true
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val current = _ghostMode.value
                val updated = api.updateOrgSettings("Bearer $token", UpdateOrgSettingsRequest(ghostMode = !current))
                _ghostMode.value = updated.ghostMode
                app.prefs.ghostModeEnabled = updated.ghostMode
            } catch (e: Exception) {
                Log.e("InboxViewModel", "toggleGhostMode failed: ${e.javaClass.simpleName}")
            } finally {
                _isTogglingGhost.value = false
            }
        }
    }

    fun markConversationAsRead(conversationId: String) {
        viewModelScope.launch {
            try {
                val token = app.prefs.jwtToken ?: return@launch
                api.markAsRead("Bearer $token", conversationId)
                // The local unread count is reset only after the server accepts the read mark. A
                // failed call changes nothing locally.
                dao.resetUnreadCount(conversationId)
            } catch (e: Exception) {
                Log.e("InboxViewModel", "markConversationAsRead failed: ${e.javaClass.simpleName}")
            }
        }
    }

    fun selectTab(index: Int) {
        _selectedTab.value = index
        // Groups load on the first visit to tab 1. An empty result is not remembered, so every
        // later visit with an empty list fetches again.
        if (index == 1 && _groups.value.isEmpty()) {
            loadGroups()
        }
    }

    /**
     * Builds the groups tab from the gateway's live group list, joined with local GROUP
     * conversations by jid.
     */
    fun loadGroups() {
        viewModelScope.launch {
            _isLoadingGroups.value = true
            try {
                val token = app.prefs.jwtToken ?: return@launch
                val gateways = api.getGateways("Bearer $token")
                // Unlike startDirectChat, this ignores gateway status: the primary wins even when
                // offline. An empty gateway list ends the load with _groups unchanged.
                val gatewayId = gateways.firstOrNull { it.isPrimary }?.id ?: gateways.firstOrNull()?.id ?: return@launch

                // 1. Fetch real groups from backend → baileys
                val baileysGroups = api.getGroups("Bearer $token", gatewayId)

                // 2. Load local GROUP conversations (from Room cache)
                val localGroupConvs = dao.getConversationsByType("GROUP").first()
                // If two local rows share a groupJid, associateBy keeps the last one.
                val localByJid = localGroupConvs.associateBy { it.groupJid }

                // 3. Merge: join baileys data ← local room data by groupJid
                _groups.value = baileysGroups.map { bg ->
                    val local = localByJid[bg.jid]
                    // A group with no local conversation gets a null conversationId, monitoring
                    // off, and no timestamp or avatar; openGroup creates its conversation on
                    // demand. The result is sorted newest first, and groups without lastMessageAt
                    // come last because Kotlin orders null below any value.
                    GroupWithConversation(
                        jid = bg.jid,
                        name = bg.name,
                        participantCount = bg.participantCount,
                        conversationId = local?.id,
                        monitoringEnabled = local?.monitoringEnabled ?: false,
                        gatewayId = gatewayId,
                        lastMessageAt = local?.lastMessageAt,
                        avatarUrl = local?.contactAvatarUrl
                    )
                }.sortedByDescending { it.lastMessageAt }
            } catch (e: Exception) {
                Log.e("InboxViewModel", "loadGroups failed: ${e.javaClass.simpleName}")
            } finally {
                _isLoadingGroups.value = false
            }
        }
    }

    /**
     * Opens a group chat. If conversation exists locally, navigate directly.
     * If not (new group), ensure conversation via API, then navigate.
     */
    fun openGroup(group: GroupWithConversation, onConversationClick: (String, String?) -> Unit) {
        val existingId = group.conversationId
        // An existing id is passed on immediately, without a coroutine. Otherwise the server
        // supplies the conversation id first.
        if (existingId != null) {
            onConversationClick(existingId, null)
        } else {
            viewModelScope.launch {
                try {
                    val token = app.prefs.jwtToken ?: return@launch
                    val ensured = api.ensureGroupConversation("Bearer $token", group.gatewayId, group.jid)
                    onConversationClick(ensured.conversationId, null)
                } catch (e: Exception) {
                    Log.e("InboxViewModel", "ensureGroupConversation failed: ${e.javaClass.simpleName}")
                    // On failure the user sees a short toast and the callback is not called.
                    Toast.makeText(
                        app,
                        app.getString(R.string.error_open_group_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

/**
 * Does nothing when lastMessageJson is missing, does not parse as LastMessageData, or has no
 * mediaUrl. Tapping the playing conversation stops it. Tapping another one starts it, and
 * startPlayback stops the current preview first.
 */
fun toggleVoicePlayback(conversation: ConversationEntity) {
        val lastMessage = conversation.lastMessageJson?.let { try { gson.fromJson(it, LastMessageData::class.java) } catch(_:Exception){null} } ?: return
        val url = lastMessage.mediaUrl?.toFullUrl() ?: return
        
        if (_playingConversationId.value == conversation.id) {
            stopPlayback()
        } else {
            startPlayback(conversation.id, url)
        }
    }

    private fun startPlayback(conversationId: String, url: String) {
        stopPlayback()
        // Set before the download starts, so the UI can mark this row as loading.
        _isAudioLoading.value = conversationId
        
        // The download and file checks run on Dispatchers.IO. Only the player setup and the
        // failure handler switch back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. Check/Download to cache
                val token = app.prefs.jwtToken
                // The cache name depends only on url.hashCode(), so the same URL always maps to
                // the same file and is downloaded only while that file is absent. For example, a
                // URL hashing to 12345 is stored as voice_preview_12345.ogg.
                val fileName = "voice_preview_${url.hashCode()}.ogg"
                val cacheFile = File(app.cacheDir, fileName)
                
                if (!cacheFile.exists()) {
                    // The download goes to a .tmp file that is renamed afterwards. An interrupted
                    // download therefore never leaves a partial file under the .ogg name that the
                    // exists() check would accept.
                    val tempFile = File(app.cacheDir, "voice_preview_${url.hashCode()}.tmp")
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URL(url).openConnection() as HttpURLConnection
                        // The JWT header is added only when a token is stored. Without one the
                        // request is sent unauthenticated.
                        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                        connection.connect()
                        // Any status other than 200 writes nothing, so the check after this block
                        // throws and the failure path runs.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            tempFile.outputStream().use { out -> connection.inputStream.copyTo(out) }
                            tempFile.renameTo(cacheFile)
                        }
                    } catch (e: Exception) {
                        Log.e("InboxViewModel", "Download error", e)
                    } finally {
                        connection?.disconnect()
                        // After a successful rename the temp file no longer exists. This delete
                        // only acts after an error or a failed rename.
                        if (tempFile.exists()) tempFile.delete()
                    }
                }

                if (!cacheFile.exists()) throw Exception("Failed to download audio")

                // 2. Play
                withContext(Dispatchers.Main) {
                    startPlaybackSetup(conversationId, cacheFile)
                }
            } catch (e: Exception) {
                Log.e("InboxViewModel", "Playback failed", e)
                withContext(Dispatchers.Main) {
                    onPlaybackFailed()
                }
            }
        }
    }

    /**
     * Can be called when no player exists, in which case it only clears the playing id.
     */
    internal fun stopPlayback() {
        val mp = mediaPlayer
        if (mp != null) {
            try {
                // stop() only while playing; release() always.
                if (mp.isPlaying) mp.stop()
            } catch (e: Exception) {
                Log.e("InboxViewModel", "Error stopping MediaPlayer", e)
            } finally {
                // release() runs even if stop() threw, so the player is freed in every case.
                mp.release()
            }
        }
        mediaPlayer = null
        _playingConversationId.value = null
    }

    fun moveToSecret(conversationId: String) {
        viewModelScope.launch {
            val token = app.prefs.jwtToken ?: return@launch
            // The local flag changes before the server call so the list moves at once, and a
            // failed call flips it back. Without a token nothing changes, locally or remotely.
            dao.updateConversationIsSecret(conversationId, true)
            try {
                api.setConversationSecret("Bearer $token", conversationId, mapOf("isSecret" to true))
            } catch (e: Exception) {
                // Server call failed — revert the local flag.
                dao.updateConversationIsSecret(conversationId, false)
                Log.e("InboxViewModel", "moveToSecret failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Mirror of moveToSecret with the flag values reversed, including the revert on failure.
     */
    fun moveFromSecret(conversationId: String) {
        viewModelScope.launch {
            val token = app.prefs.jwtToken ?: return@launch
            dao.updateConversationIsSecret(conversationId, false)
            try {
                api.setConversationSecret("Bearer $token", conversationId, mapOf("isSecret" to false))
            } catch (e: Exception) {
                // Server call failed — revert the local flag.
                dao.updateConversationIsSecret(conversationId, true)
                Log.e("InboxViewModel", "moveFromSecret failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Plain UI flags for authentication and the PIN dialogs. The setters below only flip them and
     * start no other work.
     */
    private val _isAuthenticating = MutableStateFlow(false)
    val isAuthenticating: StateFlow<Boolean> = _isAuthenticating.asStateFlow()

    private val _showPinSetupDialog = MutableStateFlow(false)
    val showPinSetupDialog: StateFlow<Boolean> = _showPinSetupDialog.asStateFlow()

    private val _showPinEntryDialog = MutableStateFlow(false)
    val showPinEntryDialog: StateFlow<Boolean> = _showPinEntryDialog.asStateFlow()

    fun startAuthentication() { _isAuthenticating.value = true }
    fun finishAuthentication() { _isAuthenticating.value = false }
    fun showPinSetup() { _showPinSetupDialog.value = true }
    fun hidePinSetup() { _showPinSetupDialog.value = false }
    fun showPinEntry() { _showPinEntryDialog.value = true }
    fun hidePinEntry() { _showPinEntryDialog.value = false }

    private val _videoPlayingConversation = MutableStateFlow<ConversationEntity?>(null)
    val videoPlayingConversation: StateFlow<ConversationEntity?> = _videoPlayingConversation.asStateFlow()

    /**
     * Opening a video closes any image preview and stops voice playback, so only one media item is
     * active at a time. openImagePreview does the reverse.
     */
    fun openVideoPreview(conversation: ConversationEntity) {
        stopPlayback()
        _imagePreviewConversation.value = null
        _videoPlayingConversation.value = conversation
    }

    fun closeVideoPreview() { _videoPlayingConversation.value = null }

    private val _imagePreviewConversation = MutableStateFlow<ConversationEntity?>(null)
    val imagePreviewConversation: StateFlow<ConversationEntity?> = _imagePreviewConversation.asStateFlow()

    fun openImagePreview(conversation: ConversationEntity) {
        stopPlayback()
        _videoPlayingConversation.value = null
        _imagePreviewConversation.value = conversation
    }

    fun closeImagePreview() { _imagePreviewConversation.value = null }
    
    // ContentObserver for updating the phone book automatically
    private var contactsObserver: ContentObserver? = null

    /**
     * Fire-and-forget sync on IO, then reloads conversations.
     */
    fun triggerPhoneBookSyncIfNeeded() {
        // loadConversations is called only after the sync returns, so the reload sees whatever the
        // sync wrote. It is called from init and from the contacts observer.
        viewModelScope.launch(Dispatchers.IO) {
            PhoneBookSyncManager.triggerPhoneBookSyncIfNeeded(app)
            loadConversations()
        }
    }

    /**
     * Runs the name top-up on IO, without reloading conversations afterwards.
     */
    fun topUpMissingNames() {
        viewModelScope.launch(Dispatchers.IO) {
            PhoneBookSyncManager.topUpMissingNames(app)
        }
    }

    /**
     * Register a ContentObserver for automatic updates when contacts are added.
     */
    fun registerContactsObserver() {
        // Returns early if an observer is already registered or READ_CONTACTS is not granted. No
        // observer is stored on the denied path, so a later call can still register one once
        // permission is granted.
        if (contactsObserver != null) return // already registered
        if (ContextCompat.checkSelfPermission(
                app, Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED) return

        // A main-looper Handler makes onChange run on the main thread, and
        // triggerPhoneBookSyncIfNeeded then moves the work to IO.
        val handler = Handler(Looper.getMainLooper())
        contactsObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                app.prefs.phoneBookSyncedAt = 0L // reset the timer — force sync
                triggerPhoneBookSyncIfNeeded()
            }
        }
        // Passing true also registers for descendant URIs, so a change to any single contact
        // notifies the observer. Each notification starts another sync and reload.
        app.contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI,
            true,
            contactsObserver!!
        )
    }

    /**
     * Unregisters the contacts observer, releases the MediaPlayer, and disconnects the socket with
     * all its listeners. This undoes what init and registerContactsObserver set up.
     */
    override fun onCleared() {
        contactsObserver?.let {
            app.contentResolver.unregisterContentObserver(it)
        }
        contactsObserver = null
        super.onCleared()
        stopPlayback()
        socket?.disconnect()
        socket?.off()
        socket = null
    }

    // ── Deal stage methods ────────────────────────────────────────────────────

    /**
     * Fetch all deal stages for the current workspace and cache them in [_dealStages].
     * The workspace ID is resolved from the current workspace on first call and
     * reused on subsequent calls.
     */
    fun loadDealStages() {
        viewModelScope.launch {
            // The token is checked outside the try, so a missing token simply returns without
            // logging.
            val token = app.prefs.jwtToken ?: return@launch
            try {
                // The workspace is fetched only while workspaceId is null, and also stores the
                // result. Later calls go straight to the stage lookup. A failure in either call
                // leaves the current map unchanged.
                val wsId = workspaceId ?: api.getCurrentWorkspace("Bearer $token").id.also { workspaceId = it }
                _dealStages.value = api.getDealStagesByPhone("Bearer $token", wsId)
            } catch (e: Exception) {
                // Best-effort: badges are optional — don't surface errors to the user
                Log.w("InboxViewModel", "loadDealStages failed: ${e.message}")
            }
        }
    }

    /**
     * Deal ids whose stage update has not finished. An id is added before the request and removed
     * on every exit path, including the missing-token path.
     */
    private val dealStageChangeInFlight = mutableSetOf<String>()  // debounce by dealId

    /**
     * Update deal stage optimistically, then send it to the server.
     * If the API call fails, revert the optimistic update to the previous state.
     * Debounced by dealId so rapid taps don't fire concurrent PATCH requests.
     */
    fun changeDealStage(dealId: String, phone: String, newStage: String) {
        // Ignored until loadDealStages has cached the workspace id, and while an earlier change to
        // the same deal is still pending.
        val wsId = workspaceId ?: return
        if (dealId in dealStageChangeInFlight) return
        dealStageChangeInFlight += dealId
        // The snapshot is the whole map, so a revert restores every phone's entry to its state at
        // this moment.
        val previous = _dealStages.value
        // Adding a pair replaces any entry for the same phone. With previous {p1 → (d1, NEW)} and
        // newStage WON, optimistic becomes {p1 → (d1, WON)}.
        val optimistic = previous + (phone to DealStageInfo(dealId, newStage))
        _dealStages.value = optimistic
        viewModelScope.launch {
            // Without a token the change is undone and the deal freed, as after a failure.
            val token = app.prefs.jwtToken ?: run { _dealStages.value = previous; dealStageChangeInFlight -= dealId; return@launch }
            try {
                api.updateDealStage(
                    "Bearer $token", wsId, dealId,
                    UpdateDealStageRequest(newStage),
                )
                // Success — nothing to revert; optimistic state is authoritative
            } catch (e: Exception) {
                // Revert to pre-optimistic snapshot
                _dealStages.value = previous
            } finally {
                dealStageChangeInFlight -= dealId
            }
        }
    }

    /**
     * Create a new deal for a phone number that doesn't have one yet.
     * On success, the new deal is immediately reflected in [_dealStages].
     */
    fun createDealForContact(phone: String, name: String?, pushName: String?) {
        // Needs the cached workspace id and returns silently before loadDealStages has succeeded
        // once.
        val wsId = workspaceId ?: return
        viewModelScope.launch {
            val token = app.prefs.jwtToken ?: return@launch
            try {
                val result = api.createDealForPhone(
                    "Bearer $token", wsId,
                    CreateDealForPhoneRequest(phone, name, pushName),
                )
                // The server's deal id and stage are stored under the phone, replacing any
                // existing entry, so displayList rebuilds with the new badge.
                _dealStages.value = _dealStages.value + (phone to DealStageInfo(result.id, result.stage))
            } catch (e: Exception) {
                // Unlike loadDealStages, a failure here is shown to the user through _error. When
                // the exception has no message, the network error string is used instead.
                _error.value = e.message ?: app.getString(R.string.error_network)
            }
        }
    }
}
