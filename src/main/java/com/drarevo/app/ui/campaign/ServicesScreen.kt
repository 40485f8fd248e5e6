package com.drarevo.app.ui.campaign

import androidx.compose.runtime.Composable
import com.drarevo.app.ui.catalog.CatalogUploadUiState

@Composable
fun ServicesScreen(
    onOpenGateways: () -> Unit,
    onOpenAgents: (() -> Unit)?,
    onCreateCampaign: (() -> Unit)?,
    onFabUploadCatalog: (() -> Unit)?,
    catalogUploadUiState: CatalogUploadUiState,
    isWizardCrm: Boolean,
    onViewCrm: (() -> Unit)?,
) {
}
