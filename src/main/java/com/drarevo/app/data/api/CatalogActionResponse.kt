/*
 * Result of a catalog action: message id, revision and optional delivery state.
 */
package com.drarevo.app.data.api

data class CatalogActionResponse(
    val messageId: String,
    val actionRevision: Int,
    val deliveryState: String?,
    val providerMessageId: String? = null,
)
