/*
 * Reply to a catalog upload start, with expiry and resume details; it is a plain class rather than
 * a data class, so it has no generated copy, equals or component functions.
 */
package com.drarevo.app.data.api

class InitCatalogUploadResponse(
    val uploadUrl: String,
    val expiresAt: String,
    val resumed: Boolean,
    val resumeHintKey: String,
) {
    /** Hides [uploadUrl] in the text representation. */
    override fun toString(): String =
        "InitCatalogUploadResponse(uploadUrl=<redacted>, expiresAt=$expiresAt, resumed=$resumed, resumeHintKey=$resumeHintKey)"
}
