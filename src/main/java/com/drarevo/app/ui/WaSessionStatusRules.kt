/*
 * Paired only on the exact status CONNECTED; null or any other value is not.
 */
package com.drarevo.app.ui

object WaSessionStatusRules {
    const val CONNECTED = "CONNECTED"

    fun isPaired(currentServerStatus: String?): Boolean = currentServerStatus == CONNECTED
}
