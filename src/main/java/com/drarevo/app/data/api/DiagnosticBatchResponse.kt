/*
 * Holds one integer count, named accepted, for a diagnostic batch.
 */
package com.drarevo.app.data.api

data class DiagnosticBatchResponse(
    val accepted: Int,
)
