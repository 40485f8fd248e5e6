/*
 * Holds VPN screen state as private mutable flows exposed read-only as StateFlows. On creation it
 * loads the gateway list with the stored JWT and restores the gateway whose id is saved in
 * preferences. selectGateway writes both the flow and preferences, so a later fetchGateways can
 * restore that choice. A heartbeat job, held in heartbeatJob, reports the VPN IP and mobile status
 * for a gateway every 30 seconds until it is cancelled. Coroutines run in viewModelScope, so they
 * are cancelled when the view model is cleared.
 */
package com.drarevo.app.ui.vpn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.Gateway
import com.drarevo.app.data.api.HeartbeatRequest
import com.drarevo.app.data.api.MobileStatusRequest
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.api.WgConfigResponse
import com.drarevo.app.domain.WireGuardManager
import com.drarevo.app.service.VpnStatusMonitor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the application to be a DrarevoApp, otherwise construction throws
     * ClassCastException.
     */
    private val app = application as DrarevoApp
    private val api: DrarevoApi = app.api
    private val prefs: PrefsManager = app.prefs
    private val wgManager = WireGuardManager(application)

    // Gateways
    private val _gateways = MutableStateFlow<List<Gateway>>(emptyList())
    val gateways: StateFlow<List<Gateway>> = _gateways.asStateFlow()

    // Selected gateway
    private val _selectedGateway = MutableStateFlow<Gateway?>(null)
    val selectedGateway: StateFlow<Gateway?> = _selectedGateway.asStateFlow()

    // Tunnel state
    private val _tunnelConnected = MutableStateFlow(false)
    val tunnelConnected: StateFlow<Boolean> = _tunnelConnected.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Heartbeat job
    private var heartbeatJob: Job? = null

    init {
        fetchGateways()
    }

    fun fetchGateways() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Without a stored token the coroutine returns early, and the finally block still
                // clears the loading flag.
                val token = prefs.jwtToken ?: return@launch
                val gwList = api.getGateways("Bearer $token")
                _gateways.value = gwList
                // Restore previously selected gateway
                val savedId = prefs.selectedGatewayId
                if (savedId != null) {
                    // If the saved id is not in the new list, the current selection is left
                    // unchanged.
                    gwList.find { it.id == savedId }?.let { _selectedGateway.value = it }
                }
            } catch (e: Exception) {
                // Any failure leaves the previous gateway list in place.
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun selectGateway(gateway: Gateway) {
        _selectedGateway.value = gateway
        prefs.selectedGatewayId = gateway.id
    }

    /** @deprecated VPN management is handled exclusively by MainViewModel. Do not call this. */
    @Deprecated("VPN management is handled exclusively by MainViewModel. Do not call this.", level = DeprecationLevel.ERROR)
    fun connectTunnel(config: WgConfigResponse) {}

    /** @deprecated VPN management is handled exclusively by MainViewModel. Do not call this. */
    @Deprecated("VPN management is handled exclusively by MainViewModel. Do not call this.", level = DeprecationLevel.ERROR)
    fun disconnectTunnel() {
        viewModelScope.launch {
            wgManager.disconnect()
            _tunnelConnected.value = false
            stopHeartbeat()
        }
    }

    private fun startHeartbeat(gatewayId: String) {
        // Cancelling first means repeated calls replace the heartbeat loop rather than adding
        // another.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            while (true) {
                try {
                    // The token is re-read on each cycle, and once it is cleared the loop ends for
                    // good.
                    val token = prefs.jwtToken ?: return@launch
                    val currentVpnIp = VpnStatusMonitor.getVpnIp(app)
                    api.heartbeat("Bearer $token", gatewayId, HeartbeatRequest(currentVpnIp))
                    api.setMobileStatus("Bearer $token", gatewayId, MobileStatusRequest(true))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The delay sits outside the try, so a failed cycle still waits before retrying,
                // and cancellation raised here is not swallowed.
                delay(30_000) // 30 seconds
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        // Clearing the reference makes a later cancel in startHeartbeat a no-op.
        heartbeatJob = null
    }
}
