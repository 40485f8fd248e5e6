package com.drarevo.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drarevo.app.R

/**
 * Helpers for interpreting Credential Manager errors, and an alert dialog
 * shown when no Google account is available.
 */

/**
 * Returns true when the given exception type/message indicates the user
 * has no Google account available on the device.
 *
 * Matches either a type name containing "NoCredential" or a message
 * containing "Cannot find a matching credential" (case-insensitive).
 */
fun isNoGoogleAccountError(type: String, message: String?): Boolean {
    // Substring match, so both simple and fully qualified type names count; unlike the message
    // check below, this one is case-sensitive.
    if (type.contains("NoCredential")) return true
    // A null message never matches, so only the type name can then flag the error.
    if (message != null && message.contains("Cannot find a matching credential", ignoreCase = true)) return true
    return false
}

/**
 * A Material 3 AlertDialog letting the user either jump straight into
 * Android's "Add account → Google" settings page, or dismiss.
 *
 * If the settings intent cannot be resolved, the dialog is still dismissed
 * and a Toast is shown instead.
 */
@Composable
fun NoGoogleAccountDialog(
    context: Context,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                try {
                    // onDismiss has already run, so the dialog closes whether or not the settings
                    // screen opens.
                    val intent = Intent(Settings.ACTION_ADD_ACCOUNT)
                    // Limits the add-account screen to the "com.google" account type, so the user
                    // is taken straight to adding a Google account instead of choosing from every
                    // provider.
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google"))
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // No activity handles the settings intent; tell the user instead.
                    Toast.makeText(
                        context,
                        context.getString(R.string.login_google_add_account_failed),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }) { Text(text = stringResource(R.string.login_google_add_account_button)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.cancel)) }
        },
        title = { Text(text = stringResource(R.string.login_google_no_accounts_title)) },
        text = { Text(text = stringResource(R.string.login_google_no_accounts)) },
    )
}
