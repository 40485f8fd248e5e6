/*
 * Ends the billing manager's lifetime when the Compose effect that returns this object leaves
 * composition.
 */
package com.drarevo.app

import androidx.compose.runtime.DisposableEffectResult
import com.drarevo.app.billing.BillingManager

class BillingDisposer(
    private val billingManager: BillingManager
) : DisposableEffectResult {
    override fun dispose() {
        billingManager.destroy()
    }
}
