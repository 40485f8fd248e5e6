/*
 * Logs the selected gateway's id, or null, under STATEFLOW.
 */
package com.drarevo.app.ui

import com.drarevo.app.data.api.Gateway

import timber.log.Timber

internal suspend fun logSelectedGateway(gateway: Gateway?) {
    Timber.tag("STATEFLOW").d("selectedGateway -> ${gateway?.id}")
}
