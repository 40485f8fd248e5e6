package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

// ── App Monetization Config ───────────────────────────────────────────────────

data class AppConfigResponse(
    @SerializedName("ads_config")             val adsConfig: AdsConfig = AdsConfig(),
    @SerializedName("custom_ads")             val customAds: List<Any> = emptyList(),
    @SerializedName("support_whatsapp_number") val supportWhatsappNumber: String? = null
)
