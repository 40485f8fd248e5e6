/*
 * Starts and stops the VPN tunnel service, saving the WireGuard config text to preferences on
 * connect and clearing it on disconnect. Callers check prepareVpnIntent first and launch a
 * non-null intent for user consent before connecting.
 */
package com.drarevo.app.domain

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.WgConfigResponse
import com.drarevo.app.service.VpnTunnelService

class WireGuardManager(private val context: Context) {

    // Ask user for VPN permission
    fun prepareVpnIntent(): Intent? {
        // Android returns null when this app already holds VPN permission.
        return VpnService.prepare(context)
    }

    fun connect(config: WgConfigResponse) {
        Log.d("VPN_DEBUG", "[WireGuardManager.connect] saving config to prefs, starting VpnTunnelService")
        PrefsManager(context).wgConfig = config.config
        VpnTunnelService.start(context, config.config)
        Log.d("VPN_DEBUG", "[WireGuardManager.connect] startForegroundService sent")
    }

    fun disconnect() {
        Log.d("VPN_DEBUG", "[WireGuardManager.disconnect] clearing prefs.wgConfig, stopping VpnTunnelService")
        // Clearing the saved config before stopping leaves nothing stored for the tunnel to reuse.
        PrefsManager(context).wgConfig = null
        VpnTunnelService.stop(context)
    }
}
