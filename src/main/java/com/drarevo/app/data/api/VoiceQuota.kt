/*
 * Voice usage and total allowance, both counted in seconds and defaulting to zero.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class VoiceQuota(
    @SerializedName("usedSeconds")  val usedSeconds: Long  = 0L,
    @SerializedName("totalSeconds") val totalSeconds: Long = 0L,
)
