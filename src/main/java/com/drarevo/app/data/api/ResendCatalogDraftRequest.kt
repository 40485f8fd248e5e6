/*
 * Resend body naming the previous effect id, where confirmUnknown is optional and defaults to
 * null.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class ResendCatalogDraftRequest(
    @SerializedName("previousEffectId")
    val previousEffectId: String,
    @SerializedName("confirmUnknown")
    val confirmUnknown: Boolean? = null
)
