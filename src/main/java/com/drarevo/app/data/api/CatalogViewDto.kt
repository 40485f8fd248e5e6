package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys leave revision 0 and the approve, reject,
 * resend, edit and retry flags false.
 */
data class CatalogViewDto(
    @SerializedName("producer") val producer: String? = null,
    @SerializedName("originalText") val originalText: String? = null,
    @SerializedName("actionRevision") val actionRevision: Int = 0,
    @SerializedName("deliveryState") val deliveryState: String? = null,
    @SerializedName("latestEffectId") val latestEffectId: String? = null,
    @SerializedName("canApprove") val canApprove: Boolean = false,
    @SerializedName("canReject") val canReject: Boolean = false,
    @SerializedName("canResend") val canResend: Boolean = false,
    @SerializedName("canEdit") val canEdit: Boolean = false,
    @SerializedName("canRetry") val canRetry: Boolean = false
)
