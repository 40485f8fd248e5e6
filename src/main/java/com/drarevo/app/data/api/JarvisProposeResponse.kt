/*
 * Proposal reply: transcript, message, candidate recipients and any names left unmatched.
 */
package com.drarevo.app.data.api

data class JarvisProposeResponse(
    val commandId: String,
    val transcript: String,
    val message: String,
    val recipients: List<JarvisRecipient>,
    val unmatchedNames: List<String>
)
