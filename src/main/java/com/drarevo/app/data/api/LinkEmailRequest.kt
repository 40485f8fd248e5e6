/*
 * Request body carrying an email and password, plus an optional name that defaults to null.
 */
package com.drarevo.app.data.api

data class LinkEmailRequest(
    val email: String,
    val password: String,
    val name: String? = null
)
