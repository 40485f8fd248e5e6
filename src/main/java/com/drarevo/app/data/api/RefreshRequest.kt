/*
 * Request body carrying a refresh token under the JSON key refreshToken.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refreshToken")
    val refreshToken: String
)
