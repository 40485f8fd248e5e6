/*
 * Composable that accepts a view model, activity and navigation controller but emits no UI and
 * uses none of them.
 */
package com.drarevo.app.ui.connection

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.drarevo.app.MainActivity
import com.drarevo.app.ui.MainViewModel

@Composable
fun LiteConnectionScreen(
    viewModel: MainViewModel,
    activity: MainActivity,
    navController: NavController
) {
    // Placeholder screen: renders nothing.
}
