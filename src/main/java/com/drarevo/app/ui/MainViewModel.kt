package com.drarevo.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.R
import com.drarevo.app.Screen
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.AgentScheduleResponse
import com.drarevo.app.data.api.AnonymousRequest
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.api.Gateway
import com.drarevo.app.data.api.OrgSettings
import com.drarevo.app.data.api.PairingCodeRequest
import com.drarevo.app.data.api.PhoneBookContactDto
import com.drarevo.app.data.api.PhoneBookSyncRequest
import com.drarevo.app.data.api.PromptRequest
import com.drarevo.app.data.api.UpdateAgentScheduleRequest
import com.drarevo.app.data.api.UpdateOrgSettingsRequest
import com.drarevo.app.data.api.WgConfigResponse
import com.drarevo.app.domain.WireGuardManager
import com.drarevo.app.service.VpnStatusMonitor
import com.drarevo.app.service.VpnTunnelService
import com.drarevo.app.util.PhoneBookReader
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException
import com.drarevo.app.schedule.AgentSchedule
import com.drarevo.app.schedule.AgentScheduleMode

/**
 * Prefers the gateway matching savedId, otherwise the first one; null only for an empty list.
 */
internal fun resolveTargetGateway(list: List<Gateway>, savedId: String?): Gateway? =
    list.firstOrNull { it.id == savedId } ?: list.firstOrNull()

// Organisation settings → local AgentSchedule (mode str → enum, default ALWAYS if the mode
// is unknown). If the window turns out not applicable, the default schedule is used.
private fun OrgSettings.toAgentSchedule(): AgentSchedule {
    // A null mode defaults to ALWAYS, and an unknown name makes valueOf throw, which is caught.
    val parsedMode = runCatching { AgentScheduleMode.valueOf(agentScheduleMode ?: "ALWAYS") }
        .getOrDefault(AgentScheduleMode.ALWAYS)
    // Default bounds are 1080 = 18×60 and 540 = 9×60.
    val candidate = AgentSchedule(
        parsedMode,
        agentWindowStartMin ?: 1080,
        agentWindowEndMin ?: 540,
        agentScheduleTz,
    )
    // A WINDOW schedule that effective() does not keep as WINDOW resets to the default schedule.
    return if (parsedMode == AgentScheduleMode.WINDOW && candidate.effective().mode != AgentScheduleMode.WINDOW) {
        AgentSchedule()
    } else {
        candidate
    }
}

// Organisation DTO → local AgentSchedule (mode str → enum, default ALWAYS if the mode
// is unknown, never crash on a future server value).
private fun AgentScheduleResponse.toAgentSchedule(): AgentSchedule =
    OrgSettings(
        agentScheduleMode = agentScheduleMode,
        agentWindowStartMin = agentWindowStartMin,
        agentWindowEndMin = agentWindowEndMin,
        agentScheduleTz = agentScheduleTz,
    ).toAgentSchedule()

/**
 * The activity-wide view model: session, notification navigation, the gateway tunnel (WireGuard,
 * heartbeat, WhatsApp pairing), FCM registration, contacts sync and the AI agent settings. The
 * longer bodies live in the ui/ files beside this one.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val app = application as DrarevoApp
    internal val api: DrarevoApi = app.api
    internal val prefs: PrefsManager = app.prefs
    internal val wgManager = WireGuardManager(application)

    // ── Session / navigation ─────────────────────────────────────────────
    internal val _isAuthenticated = MutableStateFlow(prefs.jwtToken != null)
    fun isAuthenticated(): StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    val onboardingCompleted: Boolean
        get() = prefs.onboardingCompleted

    // Route requested by a notification tap; "main" stands for the Inbox.
    private val _pendingNavRoute = MutableStateFlow<String?>(null)
    val pendingNavRoute: StateFlow<String?> = _pendingNavRoute.asStateFlow()

    // ── VPN / gateway ────────────────────────────────────────────────────
    private val _showVpnPermissionExplanation = MutableStateFlow(false)
    val showVpnPermissionExplanation: StateFlow<Boolean> = _showVpnPermissionExplanation.asStateFlow()

    internal val _tunnelConnected = MutableStateFlow(false)
    val tunnelConnected: StateFlow<Boolean> = _tunnelConnected.asStateFlow()

    internal val _selectedGateway = MutableStateFlow<Gateway?>(null)
    val selectedGateway: StateFlow<Gateway?> = _selectedGateway.asStateFlow()
    // The organisation's gateways; null until first loaded.
    private val _gateways = MutableStateFlow<List<Gateway>?>(null)
    val gateways: StateFlow<List<Gateway>?> = _gateways.asStateFlow()

    internal val _wgConfig = MutableStateFlow<WgConfigResponse?>(null)
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    internal val _isConnectingToWA = MutableStateFlow(false)
    val isConnectingToWA: StateFlow<Boolean> = _isConnectingToWA.asStateFlow()
    internal val _pairingConnected = MutableStateFlow(false)
    val pairingConnected: StateFlow<Boolean> = _pairingConnected.asStateFlow()
    internal val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _pairingCode.asStateFlow()
    internal val _timeRemaining = MutableStateFlow(0)
    val timeRemaining: StateFlow<Int> = _timeRemaining.asStateFlow()

    internal var mobileStatusTrueJob: Job? = null
    private var heartbeatJob: Job? = null
    private var pairingPollJob: Job? = null
    private var countdownJob: Job? = null

    // ── FCM ──────────────────────────────────────────────────────────────
    internal var hasForcedFcmRefresh = false
    internal var isRefreshingFcmToken = false

    // ── AI agent ─────────────────────────────────────────────────────────
    internal val _systemPrompt = MutableStateFlow<String?>(null)
    val systemPrompt: StateFlow<String?> = _systemPrompt.asStateFlow()
    internal val _isDefaultPrompt = MutableStateFlow(false)
    val isDefaultPrompt: StateFlow<Boolean> = _isDefaultPrompt.asStateFlow()
    private val _promptSaving = MutableStateFlow(false)
    val promptSaving: StateFlow<Boolean> = _promptSaving.asStateFlow()
    private val _promptSaveSuccess = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val promptSaveSuccess: SharedFlow<Unit> = _promptSaveSuccess.asSharedFlow()
    // Null until the org settings have been loaded.
    private val _agentSchedule = MutableStateFlow<AgentSchedule?>(null)
    val agentSchedule: StateFlow<AgentSchedule?> = _agentSchedule.asStateFlow()
    private val _catalogReplyMode = MutableStateFlow("REVIEW_ALL")
    val catalogReplyMode: StateFlow<String> = _catalogReplyMode.asStateFlow()

    init {
        // State transitions are logged under the STATEFLOW tag.
        viewModelScope.launch { _isAuthenticated.collect { logIsAuthenticated(it) } }
        viewModelScope.launch { _pairingConnected.collect { logPairingConnected(it) } }
        viewModelScope.launch { _selectedGateway.collect { logSelectedGateway(it) } }
        viewModelScope.launch { _tunnelConnected.collect { logTunnelConnected(it) } }
    }

    // ── Session / navigation ─────────────────────────────────────────────

    /**
     * Notification taps: an escalation opens its conversation (or the Inbox without an id); the
     * translations push opens the Inbox, since the translations route exists only in Lite. An
     * intent without these extras (the launcher's, a gateway-status tap) sets nothing.
     */
    fun handleNavigationIntent(intent: Intent) {
        _pendingNavRoute.value = when {
            intent.getBooleanExtra("from_escalation", false) ->
                intent.getStringExtra("conversation_id")?.let { Screen.Chat.createRoute(it, null) } ?: "main"
            intent.getBooleanExtra("open_translations", false) -> "main"
            else -> return
        }
    }

    fun consumeNavigation() {
        _pendingNavRoute.value = null
    }

    /** After a jump to the gateway list, the gateways and the selected one are read again. */
    fun requestSyncAfterNavigation() {
        viewModelScope.launch {
            try {
                syncGateways()
            } catch (e: Exception) {
                Log.w("VPN_DEBUG", "gateway sync failed: ${e.message}")
            }
        }
    }

    /** Reloads the gateways and picks the saved one, else the first; does nothing signed out. */
    internal suspend fun syncGateways() {
        val token = prefs.jwtToken ?: return
        val list = api.getGateways("Bearer $token")
        _gateways.value = list
        _selectedGateway.value = resolveTargetGateway(list, prefs.selectedGatewayId)
    }

    /**
     * Renews an expired anonymous session, then runs [retry]. Asynchronous: the caller's finally
     * blocks run before the retry. If the renewal fails, the session ends.
     */
    internal fun silentReAuth(retry: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                val resp = api.anonymousAuth(AnonymousRequest(prefs.deviceId))
                prefs.saveAuthTokens(resp.accessToken, resp.refreshToken ?: "")
                prefs.isAnonymous = true
            } catch (e: Exception) {
                prefs.clear()
                _isAuthenticated.value = false
                return@launch
            }
            retry()
        }
    }

    /** Stops the gateway work, drops the tunnel and the session; the UI then returns to Welcome. */
    fun logout() {
        heartbeatJob?.cancel()
        pairingPollJob?.cancel()
        countdownJob?.cancel()
        wgManager.disconnect()
        _tunnelConnected.value = false
        prefs.clear()
        _isAuthenticated.value = false
    }

    // ── VPN / gateway ────────────────────────────────────────────────────

    /** The user's disconnect: the tunnel goes down, the heartbeat and pairing poll stop, and no escalation reconnects. */
    fun disconnectTunnel() {
        prefs.autoConnect = false
        heartbeatJob?.cancel()
        pairingPollJob?.cancel()
        wgManager.disconnect()
        _tunnelConnected.value = false
        _isConnectingToWA.value = false
    }

    fun showVpnPermissionExplanation() {
        _showVpnPermissionExplanation.value = true
    }

    fun dismissVpnPermissionExplanation() {
        _showVpnPermissionExplanation.value = false
    }

    /** Null when VPN consent is already granted. */
    fun prepareVpnPermissionIntent(): Intent? = wgManager.prepareVpnIntent()

    suspend fun checkVpnStatus() {
        _tunnelConnected.value = VpnStatusMonitor.isVpnActive(app)
    }

    /**
     * Called once VPN consent is granted: brings the tunnel up with the downloaded config, then
     * starts the heartbeat and the WhatsApp pairing poll. Without a config of the selected gateway
     * (another gateway's counts as none), its config is loaded first, and loadWgConfig calls back here.
     */
    fun connectTunnelConfirmed() {
        viewModelScope.launch {
            val token = prefs.jwtToken ?: return@launch
            _errorMessage.value = null
            val cfg = _wgConfig.value?.takeIf { it.gateway.id == _selectedGateway.value?.id } ?: run {
                _selectedGateway.value?.let { loadWgConfig(it.id) }
                return@launch
            }
            wgManager.connect(cfg)
            _tunnelConnected.value = true
            prefs.autoConnect = true
            prefs.wasConnected = true
            startHeartbeat(cfg.gateway.id)
            _isConnectingToWA.value = true
            startPairingStatusPoll(cfg.gateway.id, token)
        }
    }

    /**
     * Every 30 s: heartbeat, then mobile-status true. Three failed heartbeats in a row, or a
     * WireGuard handshake older than 3 minutes, restart the tunnel; every tenth tick flushes the
     * diagnostics.
     */
    internal fun startHeartbeat(gatewayId: String) {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            var failures = 0
            var tick = 0
            while (true) {
                val token = prefs.jwtToken ?: return@launch
                try {
                    heartbeatReachedBackend(gatewayId, VpnStatusMonitor.getVpnIp(app) ?: "")
                    failures = 0
                    mobileStatusTrueJob = launch { setMobileStatusTrue(this@MainViewModel, token, gatewayId) }
                    joinMobileStatusTrueJob(this@MainViewModel)
                } catch (e: Exception) {
                    failures++
                    Log.w("VPN_DEBUG", "[heartbeat] failed ($failures): ${e.message}")
                }
                val handshakeAgeMs = VpnTunnelService.getLastHandshakeAgeMs()
                if (failures >= 3 || (handshakeAgeMs != null && handshakeAgeMs > 180_000)) {
                    failures = 0
                    startHeartbeatEscalation()
                }
                if (++tick % 10 == 0) startHeartbeatFlush()
                delay(30_000)
            }
        }
    }

    /** Polls the WhatsApp session every 5 s until it is paired; until then this gateway shows as not paired. */
    internal fun startPairingStatusPoll(gatewayId: String, token: String) {
        pairingPollJob?.cancel()
        _pairingConnected.value = false
        pairingPollJob = viewModelScope.launch {
            while (true) {
                try {
                    if (WaSessionStatusRules.isPaired(api.getWaSessionStatus(gatewayId).status)) {
                        _pairingConnected.value = true
                        _isConnectingToWA.value = false
                        prefs.hasEverPairedWhatsApp = true
                        return@launch
                    }
                } catch (e: Exception) {
                    Log.w("VPN_DEBUG", "[pairing] status failed: ${e.message}")
                }
                delay(5_000)
            }
        }
    }

    /** Asks for a WhatsApp pairing code for the selected gateway; it is cleared when it expires. */
    fun requestPairingCode(phone: String) {
        val gatewayId = _selectedGateway.value?.id ?: return
        val token = prefs.jwtToken ?: return
        viewModelScope.launch {
            _errorMessage.value = null
            try {
                val resp = api.getPairingCode("Bearer $token", gatewayId, PairingCodeRequest(phone))
                if (resp.error != null) {
                    _errorMessage.value = resp.error
                } else {
                    _pairingCode.value = resp.code
                    countdownJob?.cancel()
                    countdownJob = launch { startCountdown(resp.expiresIn) }
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: app.getString(R.string.error_network)
            }
        }
    }

    // ── FCM ──────────────────────────────────────────────────────────────

    /** Registers the pending FCM token, else the current one, for the signed-in account. */
    fun registerFcmToken() {
        val jwt = prefs.jwtToken ?: return
        viewModelScope.launch {
            val token = prefs.pendingFcmToken ?: fetchFcmToken(refresh = false)
            registerFcmToken(jwt, token)
        }
    }

    /** Once per view model: drops the FCM token, fetches a new one and registers it. */
    fun forceRefreshFcmToken() {
        if (hasForcedFcmRefresh || isRefreshingFcmToken) return
        val jwt = prefs.jwtToken ?: return
        hasForcedFcmRefresh = true
        isRefreshingFcmToken = true
        viewModelScope.launch {
            refreshFcmTokenRegistration(this@MainViewModel, jwt, fetchFcmToken(refresh = true))
        }
    }

    // Null when Firebase gives no token; the registration bodies then only log.
    private suspend fun fetchFcmToken(refresh: Boolean): String? = withContext(Dispatchers.IO) {
        try {
            val messaging = FirebaseMessaging.getInstance()
            if (refresh) Tasks.await(messaging.deleteToken())
            Tasks.await(messaging.token)
        } catch (e: Exception) {
            Log.w("DrarevoFCM", "FCM token unavailable: ${e.message}")
            null
        }
    }

    // ── Settings ─────────────────────────────────────────────────────────

    /** Reads the phone book and uploads it; every outcome is told by a toast. */
    fun syncContacts() {
        val token = prefs.jwtToken ?: return
        viewModelScope.launch {
            syncContactsToast()
            showSyncReadingContactsToast(this@MainViewModel)
            try {
                val contacts = withContext(Dispatchers.IO) { PhoneBookReader.readContacts(app) }
                if (contacts.isEmpty()) {
                    showSyncContactsEmptyToast(this@MainViewModel)
                    return@launch
                }
                val totalUpdated = api.phoneBookSync(
                    "Bearer $token",
                    PhoneBookSyncRequest(contacts.map { PhoneBookContactDto(it.phone, it.name) }),
                ).updated
                prefs.phoneBookSyncedAt = System.currentTimeMillis()
                showSyncCompletedToast(this@MainViewModel, totalUpdated)
            } catch (e: HttpException) {
                when (e.code()) {
                    401 -> showSyncError401Toast(this@MainViewModel)
                    404 -> showSyncError404Toast(this@MainViewModel)
                    else -> showSyncHttpErrorToast(this@MainViewModel, e.code(), e.response()?.errorBody()?.string())
                }
            } catch (e: IOException) {
                showSyncServerUnavailableToast(this@MainViewModel)
            } catch (e: Exception) {
                showSyncGenericErrorToast(this@MainViewModel, e)
            }
        }
    }

    fun isIgnoringBatteryOptimizations(): Boolean =
        (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(app.packageName)

    /** Org settings: the catalog reply mode and the agent schedule. */
    fun loadSettings() {
        val token = prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                val s = api.getOrgSettings("Bearer $token")
                _catalogReplyMode.value = s.catalogReplyMode ?: "REVIEW_ALL"
                _agentSchedule.value = s.toAgentSchedule()
            } catch (e: Exception) {
                Log.w("DrarevoSettings", "loadSettings failed: ${e.message}")
            }
        }
    }

    fun setCatalogReplyMode(mode: String) {
        val token = prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                _catalogReplyMode.value =
                    api.updateOrgSettings("Bearer $token", UpdateOrgSettingsRequest(catalogReplyMode = mode)).catalogReplyMode ?: mode
            } catch (e: Exception) {
                _errorMessage.value = app.getString(R.string.catalog_reply_mode_update_generic_error)
            }
        }
    }

    fun saveAgentSchedule(schedule: AgentSchedule) {
        val token = prefs.jwtToken ?: return
        viewModelScope.launch {
            try {
                _agentSchedule.value = api.updateAgentSchedule(
                    "Bearer $token",
                    UpdateAgentScheduleRequest(schedule.mode.name, schedule.startMin, schedule.endMin, schedule.timeZoneId),
                ).toAgentSchedule()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: app.getString(R.string.error_network)
            }
        }
    }

    // ── AI agent prompt ──────────────────────────────────────────────────

    /** Loads the prompt of [id], else of the selected (or saved) gateway. */
    fun loadPrompt(id: String? = null, isRetry: Boolean = false) {
        val gatewayId = id ?: _selectedGateway.value?.id ?: prefs.selectedGatewayId ?: return
        viewModelScope.launch { loadPromptBody(this@MainViewModel, gatewayId, isRetry) }
    }

    /** Saves the prompt; an empty text resets it to the default. */
    fun savePrompt(text: String) {
        val gatewayId = _selectedGateway.value?.id ?: prefs.selectedGatewayId ?: return
        val token = prefs.jwtToken ?: return
        viewModelScope.launch {
            _promptSaving.value = true
            try {
                val resp = api.savePrompt("Bearer $token", gatewayId, PromptRequest(text))
                if (resp.error != null) {
                    _errorMessage.value = resp.error
                } else {
                    _systemPrompt.value = resp.systemPrompt
                    _isDefaultPrompt.value = resp.isDefault
                    _promptSaveSuccess.emit(Unit)
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: app.getString(R.string.error_network)
            } finally {
                _promptSaving.value = false
            }
        }
    }
}
