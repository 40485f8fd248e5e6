package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

// OAuth DTOs

data class GoogleMobileAuthRequest(
    @SerializedName("idToken")
    val idToken: String
)
