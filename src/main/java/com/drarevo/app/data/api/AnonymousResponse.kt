/*
 * Anonymous sign-in reply that maps snake_case token keys to camelCase; refreshToken may be null.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class AnonymousResponse(
    @SerializedName("access_token")  val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    val user: AnonymousUser
)
