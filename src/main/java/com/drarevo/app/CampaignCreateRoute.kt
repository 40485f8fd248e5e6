/*
 * Shows the campaign creation screen and maps its callbacks onto navigation. Finishing a campaign
 * and cancelling both pop back to the previous screen. The contact picker is opened by route only,
 * and the view model is the one passed in by the caller.
 */
package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drarevo.app.data.api.ContactPreviewDto
import com.drarevo.app.ui.campaign.CampaignCreateScreen
import com.drarevo.app.ui.campaign.CampaignViewModel

class CampaignCreateRoute(
    private val campaignViewModel: CampaignViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered under navController, so recompositions pass the same lambda until the
        // controller changes; it is used for onCreated, so a finished create returns to the
        // previous screen.
        val onCancel = remember(navController) { { navController.popBackStack(); Unit } }
        // The contact list passed in is dropped, so any picking state must travel through the view
        // model rather than through this route.
        val onPickContacts = remember(navController) { { _: List<ContactPreviewDto> -> navController.navigate(Screen.ContactPicker.route); Unit } }
        CampaignCreateScreen(
            viewModel = campaignViewModel,
            onBack = { navController.popBackStack() },
            onCreated = onCancel,
            onOpenContactPicker = onPickContacts,
        )
    }
}
