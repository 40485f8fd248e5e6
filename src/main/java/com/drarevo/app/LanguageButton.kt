package com.drarevo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import kotlin.jvm.functions.Function2

/** Кнопка отмены в диалоге выбора языка; недоступна, пока идёт смена языка. */
private class LanguageButton(
    private val showLangDialog: MutableState<Boolean>,
    private val isChangingLang: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {

    @Composable
    override fun invoke(p1: Composer, p2: Int) {
        // Cancel only hides the dialog and is disabled during a change, so the dialog cannot close
        // mid-save.
        TextButton(
            onClick = { setShowLangDialog(showLangDialog, false) },
            enabled = !readIsChangingLang(isChangingLang),
            content = {
                Text(stringResource(R.string.cancel))
            }
        )
    }
}
