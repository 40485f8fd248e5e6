/*
 * Holds an optional code or error; expiresIn defaults to zero.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class PairingCodeResponse(
    val code: String? = null,
    @SerializedName("expiresIn") val expiresIn: Int = 0,
    val error: String? = null
)
