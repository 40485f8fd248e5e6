/*
 * Confirm reply pairing a command ID with a list of JarvisRecipient results.
 */
package com.drarevo.app.data.api

data class JarvisConfirmResponse(
    val commandId: String,
    val results: List<JarvisRecipient>
)
