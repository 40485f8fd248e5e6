/*
 * Fetches one gateway's tunnel config for the view model and drives what follows from it. The
 * order matters: the token is read from prefs, checkVpnStatus refreshes _tunnelConnected, and only
 * then do the two checks on VPN permission and tunnel state run. The first check decides whether
 * heartbeat and pairing poll start before the download; the second decides whether the tunnel is
 * started after it. The result is kept both in _wgConfig and in prefs. Failures split three ways:
 * cancellation propagates, a 401 goes to the re-auth path, and anything else becomes
 * _errorMessage, with the network string when the message is null or blank.
 */
package com.drarevo.app.ui

import android.util.Log
import com.drarevo.app.R
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * Downloads the WireGuard config, stores it in state and prefs, then brings the tunnel up if
 * possible. A 401 triggers one silent re-auth and retry; a second 401 clears prefs and signs out.
 */
internal suspend fun MainViewModel.loadWgConfig(gatewayId: String, isRetry: Boolean = false) {
        Log.d("VPN_DEBUG", "[loadWgConfig] START gatewayId=$gatewayId isRetry=$isRetry")
        // Without a token this returns before the loading flag is set, so no spinner or error is
        // shown.
        val token = prefs.jwtToken ?: run {
            Log.d("VPN_DEBUG", "[loadWgConfig] NO TOKEN → abort")
            return
        }
        // Refresh the tunnel state before deciding what to start below.
        checkVpnStatus()
        Log.d("VPN_DEBUG", "[loadWgConfig] after checkVpnStatus: tunnelConnected=${_tunnelConnected.value}")

        // Start heartbeat and WA pairing-status poll in parallel with the WG config download.
        // Only when VPN permission is already granted and the tunnel is up.
        val vpnPermA = prepareVpnPermissionIntent()
        Log.d("VPN_DEBUG", "[loadWgConfig] Block A: vpnPerm=${vpnPermA == null} tunnelConnected=${_tunnelConnected.value}")
        // A null permission intent means no prompt is needed.
        if (vpnPermA == null && _tunnelConnected.value) {
            startHeartbeat(gatewayId)
            // Set before the poll starts, so the flag is already true by the time the poll begins.
            _isConnectingToWA.value = true
            startPairingStatusPoll(gatewayId, token)
        }

        // Set only after Block A, so starting the heartbeat and poll is not covered by the loading
        // flag.
        _isLoading.value = true
        try {
            Log.d("VPN_DEBUG", "[loadWgConfig] calling api.getWgConfig...")
            val config = api.getWgConfig("Bearer $token", gatewayId)
            Log.d("VPN_DEBUG", "[loadWgConfig] api.getWgConfig OK, config length=${config.config.length}")
            _wgConfig.value = config
            // State gets the whole response; prefs gets only the config text.
            prefs.wgConfig = config.config

            // Only connect the WireGuard tunnel if VPN permission is already granted
            // and the tunnel isn't up yet. Non-blocking check.
            val vpnPermB = prepareVpnPermissionIntent()
            Log.d("VPN_DEBUG", "[loadWgConfig] Block B: vpnPerm=${vpnPermB == null} !tunnelConnected=${!_tunnelConnected.value}")
            // Both values are read again after the download, so they reflect any change during the
            // network call.
            if (vpnPermB == null && !_tunnelConnected.value) {
                Log.d("VPN_DEBUG", "[loadWgConfig] Block B → calling connectTunnelConfirmed()")
                connectTunnelConfirmed()
            } else {
                Log.d("VPN_DEBUG", "[loadWgConfig] Block B → SKIP (vpnPermNeeded=${vpnPermB != null} OR tunnelAlreadyUp=${_tunnelConnected.value})")
            }
        } catch (e: Exception) {
            // catch (Exception) would otherwise take coroutine cancellation and turn it into an
            // error message.
            if (e is CancellationException) throw e
            if (e is HttpException && e.code() == 401) {
                if (!isRetry) {
                    // isRetry = true limits this to a single retry.
                    silentReAuth { loadWgConfig(gatewayId, isRetry = true) }
                } else {
                    // the retry did not help: sign out
                    prefs.clear()
                    // prefs.clear also drops the token, so a later call stops at the token check
                    // at the top.
                    _isAuthenticated.value = false
                }
            } else
                _errorMessage.value = e.message.takeUnless { it.isNullOrBlank() }
                    ?: app.getString(R.string.error_network)
        } finally {
            // Clears loading on every path, including both 401 branches.
            _isLoading.value = false
        }
}
