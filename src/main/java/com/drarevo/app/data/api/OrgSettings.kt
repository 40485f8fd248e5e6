/*
 * Organization settings whose properties map to JSON keys through Gson's SerializedName
 * annotation, each key spelled exactly like its property. Every property has a default value, so a
 * caller can leave out any argument, such as the mode strings that fall back to REVIEW_ALL and
 * ALWAYS.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class OrgSettings(
    @SerializedName("agentsPaused") val agentsPaused: Boolean = false,
    @SerializedName("ownerLanguage") val ownerLanguage: String? = "ru",
    @SerializedName("translationEnabled") val translationEnabled: Boolean = true,
    /** STT (voice message transcription). */
    @SerializedName("sttEnabled") val sttEnabled: Boolean = true,
    /** Ghost Mode (privacy). */
    @SerializedName("ghostMode") val ghostMode: Boolean = false,
    @SerializedName("orgName") val orgName: String? = null,
    @SerializedName("plan") val plan: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("catalogReplyMode") val catalogReplyMode: String? = "REVIEW_ALL",
    /** Working hours of the agents. */
    @SerializedName("agentScheduleMode") val agentScheduleMode: String? = "ALWAYS",
    @SerializedName("agentWindowStartMin") val agentWindowStartMin: Int? = null,
    @SerializedName("agentWindowEndMin") val agentWindowEndMin: Int? = null,
    @SerializedName("agentScheduleTz") val agentScheduleTz: String? = null,
    @SerializedName("agentManualOverride") val agentManualOverride: String? = null,
    @SerializedName("agentManualOverrideUntil") val agentManualOverrideUntil: String? = null
)
