/*
 * Short toast shown first in syncContacts, before the phone book is read.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncReadingContactsToast(model: MainViewModel) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_reading_contacts),
        Toast.LENGTH_SHORT
    ).show()
}
