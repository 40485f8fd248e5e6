package com.drarevo.app.data.api

// ─── Gateway Heartbeat ───────────────────────────────────────────
data class HeartbeatRequest(
    val currentInternalIp: String?,
    val proxyPort: Int = 1080,
)
