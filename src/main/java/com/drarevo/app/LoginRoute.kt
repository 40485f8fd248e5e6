/*
 * Shows the sign-in screen with the activity's shared view model and handles its two exits. A
 * successful login clears the back stack and opens the home screen for the current mode. Going
 * back returns to Connection when that is the previous entry.
 */
package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarevo.app.ui.LoginScreen

/** Sign-in screen. */
class LoginRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val isLite: Boolean
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LoginScreen(
            viewModel = activity.viewModel,
            isLite = isLite,
            // The post-login home mirrors the start destination: Connection in Lite, else Inbox.
            onLoggedIn = {
                navController.navigate(if (isLite) Screen.Connection.route else Screen.Inbox.route) {
                    popUpTo(0) { inclusive = true }
                }
            },
            onBack = { 
                val prev = navController.previousBackStackEntry?.destination?.route
                if (prev == Screen.Connection.route) {
                    navController.popBackStack()
                } else {
                    // Otherwise the mode's home screen opens, and Welcome plus everything above it
                    // are popped if Welcome is on the stack, so back does not land on the welcome
                    // flow again.
                    navController.navigate(if (isLite) Screen.Connection.route else Screen.Inbox.route) {
                        popUpTo(Screen.Welcome.route) { inclusive = true }
                    }
                }
            }
        )
    }
}
