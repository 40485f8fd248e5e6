/*
 * Long toast for any other sync failure; a null exception message shows as empty text.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncGenericErrorToast(model: MainViewModel, e: Exception) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_error_generic, e.message ?: ""),
        Toast.LENGTH_LONG
    ).show()
}
