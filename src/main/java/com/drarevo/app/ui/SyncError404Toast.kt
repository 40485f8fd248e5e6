/*
 * Long toast for a 404 answer from the phone book sync.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncError404Toast(model: MainViewModel) {
    Toast.makeText(model.app, model.app.getString(R.string.toast_error_404), Toast.LENGTH_LONG)
        .show()
}
