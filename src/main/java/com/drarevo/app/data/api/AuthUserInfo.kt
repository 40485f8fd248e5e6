/*
 * Holds an authenticated user's identifier, organisation, role, email and name.
 */
package com.drarevo.app.data.api

data class AuthUserInfo(val id: String, val orgId: String, val role: String, val email: String, val name: String)
