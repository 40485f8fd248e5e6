/*
 * Partial update of organization settings, sent as a Gson body; every field is nullable and
 * defaults to null, so a caller can set only the settings it changes.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * ownerLanguage and catalogReplyMode are free-form strings, and nothing here checks their values.
 */
data class UpdateOrgSettingsRequest(
    @SerializedName("agentsPaused")         val agentsPaused: Boolean?     = null,
    @SerializedName("ownerLanguage")        val ownerLanguage: String?    = null,
    @SerializedName("translationEnabled")   val translationEnabled: Boolean? = null,
    @SerializedName("sttEnabled")           val sttEnabled: Boolean?       = null,
    @SerializedName("ghostMode")            val ghostMode: Boolean?        = null,
    @SerializedName("catalogReplyMode")     val catalogReplyMode: String? = null
)
