package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * API response for agent schedule state.
 */
data class AgentScheduleResponse(
    @SerializedName("agentScheduleMode") val agentScheduleMode: String,
    @SerializedName("agentWindowStartMin") val agentWindowStartMin: Int?,
    @SerializedName("agentWindowEndMin") val agentWindowEndMin: Int?,
    @SerializedName("agentScheduleTz") val agentScheduleTz: String?,
    @SerializedName("agentManualOverride") val agentManualOverride: String?,
    @SerializedName("agentManualOverrideUntil") val agentManualOverrideUntil: String?,
    @SerializedName("agentsPaused") val agentsPaused: Boolean
)
