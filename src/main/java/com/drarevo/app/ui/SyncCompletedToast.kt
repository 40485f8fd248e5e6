package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

/**
 * Shows how many contacts the server updated.
 */
fun showSyncCompletedToast(model: MainViewModel, totalUpdated: Int) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_sync_completed, totalUpdated),
        Toast.LENGTH_LONG
    ).show()
}
