/*
 * Logs each new tunnelConnected value under the STATEFLOW debug tag.
 */
package com.drarevo.app.ui

import timber.log.Timber

internal suspend fun logTunnelConnected(tunnelConnected: Boolean) {
    Timber.tag("STATEFLOW").d("tunnelConnected -> $tunnelConnected")
}
