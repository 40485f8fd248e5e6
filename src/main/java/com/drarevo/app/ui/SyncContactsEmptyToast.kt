/*
 * Long toast shown when syncContacts reads an empty phone book and uploads nothing.
 */
package com.drarevo.app.ui

import android.widget.Toast
import com.drarevo.app.R

fun showSyncContactsEmptyToast(model: MainViewModel) {
    Toast.makeText(
        model.app,
        model.app.getString(R.string.toast_contacts_empty),
        Toast.LENGTH_LONG
    ).show()
}
