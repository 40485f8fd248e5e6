/*
 * Carries a required mode with optional startMin, endMin and timeZone, each defaulting to null.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class UpdateAgentScheduleRequest(
    @SerializedName("mode") val mode: String,
    @SerializedName("startMin") val startMin: Int? = null,
    @SerializedName("endMin") val endMin: Int? = null,
    @SerializedName("timeZone") val timeZone: String? = null
)
