/*
 * Long toast naming the HTTP status and error body; a missing body shows as empty.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncHttpErrorToast(model: MainViewModel, code: Int, errorBody: String?) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_error_http, code, errorBody ?: ""),
        Toast.LENGTH_LONG
    ).show()
}
