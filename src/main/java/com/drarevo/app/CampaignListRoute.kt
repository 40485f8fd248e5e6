package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drarevo.app.ui.campaign.CampaignListScreen
import com.drarevo.app.ui.campaign.CampaignViewModel

class CampaignListRoute(
    private val campaignViewModel: CampaignViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onCreate = remember(navController, campaignViewModel) { { campaignViewModel.clearCreateForm(); navController.navigate(Screen.CampaignCreate.route); Unit } }
        // Not remembered, so each recomposition hands the screen a new lambda; an id of "42"
        // becomes the edit route built by Screen.CampaignEdit.route("42").
        val onEdit = { campaignId: String -> navController.navigate(Screen.CampaignEdit.route(campaignId)); Unit }
        // Shows the campaign list and wires create, edit and back to navigation. Creating clears
        // the shared form first, so the create screen opens empty rather than with earlier input.
        // Editing passes the chosen campaign's id into the edit route, which that route reads back
        // as its argument.
        CampaignListScreen(
            viewModel = campaignViewModel,
            onCreate = onCreate,
            onEdit = onEdit,
            onBack = { navController.popBackStack() },
        )
    }
}
