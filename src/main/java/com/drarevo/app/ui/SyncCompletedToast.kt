package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R
import kotlin.jvm.internal.Ref

/**
 * Reads element when called, so the counter's current value is shown.
 */
fun showSyncCompletedToast(model: MainViewModel, totalUpdated: Ref.IntRef) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_sync_completed, totalUpdated.element),
        Toast.LENGTH_LONG
    ).show()
}
