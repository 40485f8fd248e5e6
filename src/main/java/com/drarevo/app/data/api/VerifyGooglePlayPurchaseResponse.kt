/*
 * Verification result: whether the purchase is valid, and the plan string returned.
 */
package com.drarevo.app.data.api

data class VerifyGooglePlayPurchaseResponse(
    val valid : Boolean,
    val plan  : String
)
