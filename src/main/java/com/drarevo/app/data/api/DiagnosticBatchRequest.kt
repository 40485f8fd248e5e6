/*
 * Groups a list of diagnostic events under a single session id.
 */
package com.drarevo.app.data.api

data class DiagnosticBatchRequest(
    val sessionId: String,
    val events: List<DiagnosticEventItemRequest>,
)
