/*
 * Logs each new isAuthenticated value under the STATEFLOW debug tag.
 */
package com.drarevo.app.ui

import timber.log.Timber

internal suspend fun logIsAuthenticated(isAuthenticated: Boolean) {
    Timber.tag("STATEFLOW").d("isAuthenticated -> $isAuthenticated")
}
