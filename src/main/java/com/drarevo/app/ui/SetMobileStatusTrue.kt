/*
 * Reports a gateway's mobile status as true to the server; any failure is logged as a warning, not
 * rethrown.
 */
package com.drarevo.app.ui

import com.drarevo.app.data.api.MobileStatusRequest

import timber.log.Timber

internal suspend fun setMobileStatusTrue(
    model: MainViewModel,
    token: String,
    gatewayId: String
) {
    try {
        model.api.setMobileStatus("Bearer $token", gatewayId, MobileStatusRequest(true))
    } catch (e: Exception) {
        Timber.tag("VPN").w("setMobileStatus(true) failed: ${e.message}")
    }
}
