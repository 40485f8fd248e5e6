package com.drarevo.app.ui.campaign

import androidx.compose.runtime.Composable
import com.drarevo.app.data.api.ContactPreviewDto

@Composable
fun ContactPickerScreen(
    viewModel: CampaignViewModel,
    onBack: () -> Unit,
    onApplySave: (List<ContactPreviewDto>, List<ContactPreviewDto>) -> Unit,
) {
}
