/*
 * Long toast for a contacts sync that fails with an IOException, not an HTTP error.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncServerUnavailableToast(model: MainViewModel) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_server_unavailable),
        Toast.LENGTH_LONG
    ).show()
}
