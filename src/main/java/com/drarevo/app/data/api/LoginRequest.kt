/*
 * Login payload carrying the e-mail and password as plain strings.
 */
package com.drarevo.app.data.api

data class LoginRequest(
    val email: String,
    val password: String
)
