package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

// Text quota counters
data class TextQuota(
    @SerializedName("usedChars") val usedChars: Long = 0L,
    @SerializedName("totalChars") val totalChars: Long = 0L
)
