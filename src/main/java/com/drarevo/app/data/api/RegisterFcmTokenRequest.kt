/*
 * Request body holding the single push token string to register.
 */
package com.drarevo.app.data.api

data class RegisterFcmTokenRequest(
    val token: String
)
