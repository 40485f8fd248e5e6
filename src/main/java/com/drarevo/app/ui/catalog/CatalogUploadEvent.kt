/*
 * One-shot events for the host: launch an upload URL tagged with a request id, or show a message
 * with an optional retry delay; Launch's toString hides the URL.
 */
package com.drarevo.app.ui.catalog

sealed interface CatalogUploadEvent {
    class Launch(val requestId: Long, internal val uploadUrl: String) : CatalogUploadEvent {
        override fun toString() = "CatalogUploadEvent.Launch(requestId=$requestId, uploadUrl=<redacted>)"
    }
    data class ShowMessage(
        val message: CatalogUploadMessage,
        val retryAfterSeconds: Int? = null,
    ) : CatalogUploadEvent
}
