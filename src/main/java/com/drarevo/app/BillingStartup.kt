/*
 * Opens the billing connection from a coroutine, which suspends until startConnection returns.
 */
package com.drarevo.app

import com.drarevo.app.billing.BillingManager

class BillingStartup(
    private val billingManager: BillingManager
) {
    suspend fun invoke() {
        billingManager.startConnection()
    }
}
