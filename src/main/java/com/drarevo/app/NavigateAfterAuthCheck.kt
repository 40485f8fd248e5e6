/*
 * Routes the user after an auth check. A signed-out user goes to Welcome. A signed-in user still
 * on Welcome goes to onboarding or the home screen, and each move clears the whole back stack.
 */
package com.drarevo.app

import androidx.compose.runtime.State
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController

internal fun navigateAfterAuthCheck(
    activity: MainActivity,
    currentDestination: NavDestination?,
    isLite: Boolean,
    navController: NavHostController,
    isAuthenticatedState: State<Boolean>,
) {
    val onboardingCompleted = activity.viewModel.onboardingCompleted
    if (isAuthenticatedState.value) {
        if (currentDestination?.route == Screen.Welcome.route) {
            if (onboardingCompleted) {
                // While a pending route is set, this call navigates nowhere.
                if (activity.viewModel.pendingNavRoute.value != null) return
                navController.navigate(
                    if (isLite) Screen.Connection.route else Screen.Inbox.route,
                ) {
                    // Using popUpTo(0) with inclusive removes every back-stack entry, so Back
                    // cannot return to Welcome.
                    popUpTo(0) { inclusive = true }
                }
            } else {
                navController.navigate(Screen.LanguageOnboarding.route) {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    } else {
        navController.navigate(Screen.Welcome.route) { popUpTo(0) { inclusive = true } }
    }
}
