/*
 * Carries six optional conversation settings, each null unless a caller sets it.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class UpdateConversationSettingsRequest(
    @SerializedName("language") val language: String? = null,
    @SerializedName("aiMode") val aiMode: String? = null,
    @SerializedName("isAiActive") val isAiActive: Boolean? = null,
    @SerializedName("isAutoTranslate") val isAutoTranslate: Boolean? = null,
    @SerializedName("outgoingTranslationEnabled") val outgoingTranslationEnabled: Boolean? = null,
    @SerializedName("incomingSttEnabled") val incomingSttEnabled: Boolean? = null
)
