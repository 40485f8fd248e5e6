package com.drarevo.app.ui

import androidx.compose.runtime.Composable

@Composable
fun StreamingGatewaysScreen(
    onBack: () -> Unit,
    onAddGateway: () -> Unit,
) {
}
