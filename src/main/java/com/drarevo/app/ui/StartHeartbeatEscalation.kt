/*
 * Suspends for the whole restart: disconnect returns first, the 500 ms pause follows, and then the
 * three-part check chooses between connectTunnelConfirmed and a log line.
 */
package com.drarevo.app.ui

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Reconnects only if auto-connect is on, the user is still authenticated and a gateway is
 * selected; otherwise the tunnel stays down.
 */
internal suspend fun MainViewModel.startHeartbeatEscalation() {
        // Restart the tunnel: disconnect, wait briefly, then reconnect via
        // connectTunnelConfirmed.
        wgManager.disconnect()
        delay(500)
        // Re-check intent before launching the deferred reconnect: the user may have
        // disconnected (or logged out) during the 500ms disconnect window above.
        if (prefs.autoConnect && _isAuthenticated.value && _selectedGateway.value != null) {
            // The same call loadWgConfig uses to bring the tunnel up.
            connectTunnelConfirmed()
        } else {
            Log.i("VPN_DEBUG", "[heartbeat] Escalation aborted — user disconnected/logged out during restart window")
        }
    }
