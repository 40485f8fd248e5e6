/*
 * Login result in which SerializedName maps the snake_case JSON keys to camelCase properties;
 * refreshToken may be absent and then defaults to null.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String? = null
)
