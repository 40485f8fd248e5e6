/*
 * Request body pairing a Google Play purchase token with its product ID.
 */
package com.drarevo.app.data.api

data class VerifyGooglePlayPurchaseRequest(
    val purchaseToken : String,
    val productId     : String
)
