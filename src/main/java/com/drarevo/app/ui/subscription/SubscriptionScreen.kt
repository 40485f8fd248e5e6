/*
 * Declares a composable subscription screen that takes a billing manager and a callback accepting
 * a purchase result.
 */
package com.drarevo.app.ui.subscription

import androidx.compose.runtime.Composable
import com.drarevo.app.billing.BillingManager
import com.drarevo.app.billing.PurchaseResult

@Composable
fun SubscriptionScreen(
    billingManager: BillingManager,
    onPurchaseComplete: (PurchaseResult) -> Unit
) {
}
