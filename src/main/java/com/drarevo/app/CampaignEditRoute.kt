/*
 * Shows the edit screen for the campaign named in the route's campaignId argument. Back clears the
 * shared create form before popping, while a successful save only pops. Both callbacks are
 * remembered so they keep their identity across recompositions.
 */
package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drarevo.app.ui.campaign.CampaignEditScreen
import com.drarevo.app.ui.campaign.CampaignViewModel

class CampaignEditRoute(
    private val campaignViewModel: CampaignViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without arguments or a campaignId, the early return means nothing is drawn for this
        // entry.
        val campaignId = backStackEntry.arguments?.getString("campaignId") ?: return
        // Clearing first keeps edit values out of the form when the create screen is opened next.
        val onBack = remember(navController, campaignViewModel) { { campaignViewModel.clearCreateForm(); navController.popBackStack(); Unit } }
        val onCancel = remember(navController) { { navController.popBackStack(); Unit } }
        CampaignEditScreen(
            viewModel = campaignViewModel,
            campaignId = campaignId,
            onBack = onBack,
            onSaved = onCancel,
        )
    }
}
