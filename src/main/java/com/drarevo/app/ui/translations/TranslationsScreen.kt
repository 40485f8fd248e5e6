/*
 * Declares a composable translations screen whose only parameter is a MainViewModel.
 */
package com.drarevo.app.ui.translations

import androidx.compose.runtime.Composable
import com.drarevo.app.ui.MainViewModel

@Composable
fun TranslationsScreen(
    mainViewModel: MainViewModel
) {
}
