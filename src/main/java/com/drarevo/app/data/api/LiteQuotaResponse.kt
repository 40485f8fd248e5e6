/*
 * Plan and quota status read from JSON: a premium flag, optional plan and end date as strings,
 * nested VoiceQuota and TextQuota objects, and isQuotaExhausted, the only property without a
 * default.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class LiteQuotaResponse(
    @SerializedName("isPremium")
    val isPremium: Boolean = false,
    @SerializedName("plan")
    val plan: String? = null,
    @SerializedName("subscriptionEndDate")
    val subscriptionEndDate: String? = null,
    @SerializedName("voice")
    val voice: VoiceQuota = VoiceQuota(),
    @SerializedName("text")
    val text: TextQuota = TextQuota(),
    @SerializedName("isQuotaExhausted")
    val isQuotaExhausted: Boolean
)
