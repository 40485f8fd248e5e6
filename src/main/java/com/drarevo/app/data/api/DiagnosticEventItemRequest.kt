/*
 * One diagnostic event: ts, category, level, source and message are required, while ids and
 * metadata default to null.
 */
package com.drarevo.app.data.api

data class DiagnosticEventItemRequest(
    val ts: Long,
    val category: String,
    val level: String,
    val sourceLocation: String,
    val message: String,
    val correlationId: String? = null,
    val gatewayId: String? = null,
    val deviceId: String? = null,
    val metadata: Map<String, Any>? = null,
)
