/*
 * Declares the lite settings composable, taking the shared MainViewModel and a NavController; it
 * emits no UI.
 */
package com.drarevo.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.drarevo.app.ui.MainViewModel

@Composable
fun LiteSettingsScreen(
    viewModel: MainViewModel,
    navController: NavController
) {
}
