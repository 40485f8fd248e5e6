/*
 * Uses the application object as context, so it can be called without an activity.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

/**
 * Only shows a short toast; no contacts are synced here.
 */
internal fun MainViewModel.syncContactsToast() {
        Toast.makeText(app, app.getString(R.string.toast_checking_connection), Toast.LENGTH_SHORT)
            .show()
    }
