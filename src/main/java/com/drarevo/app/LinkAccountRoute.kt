/*
 * Shows the account linking screen as a navigation destination, passing the activity's shared view
 * model. When the screen reports it is done, the route pops itself off the back stack, returning
 * to the previous screen.
 */
package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarevo.app.ui.settings.LinkAccountScreen

/** Account linking screen. */
class LinkAccountRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LinkAccountScreen(
            viewModel = activity.viewModel,
            onDone = { navController.popBackStack() }
        )
    }
}
