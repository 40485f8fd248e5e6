package com.drarevo.app.ui

import androidx.compose.runtime.Composable
import com.drarevo.app.data.api.Gateway

@Composable
fun GatewaySelectionScreen(
    onBack: () -> Unit,
    onSelectGateway: (Gateway) -> Unit,
    onSkip: (() -> Unit)?,
) {
}
