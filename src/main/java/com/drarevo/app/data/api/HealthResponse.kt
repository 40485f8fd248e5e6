package com.drarevo.app.data.api

// ─── Health ─────────────────────────────────────────────────────
data class HealthResponse(val status: String)
