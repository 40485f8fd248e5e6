/*
 * Carries one purchase's token, product and base plan identifiers, and its acknowledgement flag.
 */
package com.drarevo.app.billing

data class PurchaseResult(
    val purchaseToken: String,
    val productId: String,
    val basePlanId: String,
    val isAcknowledged: Boolean,
)
