package com.drarevo.app.data.api

import com.drarevo.app.service.VpnTunnelService

// ─── Gateway Heartbeat ───────────────────────────────────────────
data class HeartbeatRequest(
    val currentInternalIp: String?,
    val proxyPort: Int = VpnTunnelService.PROXY_PORT,
)
