/*
 * Maps the snake_case access_token and refresh_token JSON keys onto camelCase fields, next to an
 * AuthUserInfo value under the user key.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class GoogleAuthResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    val user: AuthUserInfo
)
