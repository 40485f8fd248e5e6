/*
 * Logs each new pairingConnected value under the STATEFLOW debug tag.
 */
package com.drarevo.app.ui

import timber.log.Timber

internal suspend fun logPairingConnected(pairingConnected: Boolean) {
    Timber.tag("STATEFLOW").d("pairingConnected -> $pairingConnected")
}
