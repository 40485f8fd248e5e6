/*
 * Names the WireGuard backend tunnel "drarevo" and stores each state the backend reports.
 */
package com.drarevo.app.service

import com.wireguard.android.backend.Tunnel

class DrarevoTunnel : Tunnel {
    private var state: Tunnel.State = Tunnel.State.DOWN

    override fun getName(): String = "drarevo"

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
