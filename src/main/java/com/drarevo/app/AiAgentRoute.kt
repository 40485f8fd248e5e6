/*
 * Shows the AI agent screen against the activity's shared view model and wires its callbacks to
 * navigation. The selected gateway is collected as Compose state so onboarding opens for whichever
 * gateway is current, and back simply pops the stack.
 */
package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drarevo.app.ui.campaign.AiAgentScreen

class AiAgentRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val selectedGateway by activity.viewModel.selectedGateway.collectAsState()
        // Reads the gateway when the lambda runs, not during composition
        val onOnboarding = { navController.navigate("onboarding/${selectedGateway?.id}"); Unit }
        AiAgentScreen(
            viewModel = activity.viewModel,
            onOpenOnboarding = onOnboarding,
            onBack = { navController.popBackStack() },
        )
    }
}
