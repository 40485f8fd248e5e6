/*
 * Holds a gateway id and a phone number as a two-field request payload.
 */
package com.drarevo.app.data.api

data class EnsureConversationRequest(val gatewayId: String, val phone: String)
