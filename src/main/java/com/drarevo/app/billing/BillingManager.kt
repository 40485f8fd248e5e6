/*
 * Holds a context, API client and preferences, and exposes connection and teardown calls whose
 * bodies perform no work.
 */
package com.drarevo.app.billing

import android.content.Context
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.DrarevoApi

class BillingManager(
    private val context: Context,
    private val api: DrarevoApi,
    private val prefs: PrefsManager
) {
    fun startConnection() {
        // Sem efeito
    }

    fun destroy() {
        // Sem efeito
    }
}
