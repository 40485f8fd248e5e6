/*
 * Holds a conversation's settings as parsed by Gson, where language, aiMode and isAiActive may be
 * null when the JSON omits them.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class ConversationSettingsResponse(
    @SerializedName("id")         val id:         String,
    @SerializedName("language")   val language:   String?,
    @SerializedName("aiMode")     val aiMode:     String?,
    @SerializedName("isAiActive") val isAiActive: Boolean?
)
