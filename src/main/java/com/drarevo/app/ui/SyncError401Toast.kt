/*
 * Long toast for a 401 answer from the phone book sync request.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncError401Toast(model: MainViewModel) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_error_401),
        Toast.LENGTH_LONG
    ).show()
}
