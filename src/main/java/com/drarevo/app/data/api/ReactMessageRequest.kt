/*
 * Carries the message id and the emoji for a reaction request.
 */
package com.drarevo.app.data.api

data class ReactMessageRequest(val messageId: String, val emoji: String)
