package com.drarevo.app.ui.campaign

import androidx.compose.runtime.Composable

@Composable
fun CampaignListScreen(
    viewModel: CampaignViewModel,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    onBack: () -> Unit,
) {
}
