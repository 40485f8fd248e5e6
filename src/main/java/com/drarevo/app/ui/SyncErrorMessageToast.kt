/*
 * Shows the caller's error text unchanged in a long toast.
 */
package com.drarevo.app.ui

import android.widget.Toast

fun showSyncErrorMessageToast(model: MainViewModel, errorMsg: String) {
    Toast.makeText(
        model.app,
        errorMsg,
        Toast.LENGTH_LONG
    ).show()
}
