/*
 * Draws the cancel action of the language dialog from two shared MutableState flags. It writes
 * false to showLangDialog to close the dialog and reads isChangingLang to disable itself, so
 * whoever owns the dialog holds both states.
 */
package com.drarevo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/** The language dialog's cancel button; disabled while a language change is running. */
internal class LanguageCancelButton(
    private val showLangDialog: MutableState<Boolean>,
    private val isChangingLang: MutableState<Boolean>
) {

    @Composable
    fun invoke() {
        // Cancel only hides the dialog and is disabled during a change, so the dialog cannot close
        // mid-save.
        TextButton(
            onClick = { showLangDialog.value = false },
            enabled = !isChangingLang.value,
            content = {
                Text(stringResource(R.string.cancel))
            }
        )
    }
}
