package com.drarevo.app.data.api

// ── Auth ───────────────────────────────────────────────────────────────────────

data class AnonymousRequest(val deviceId: String)
