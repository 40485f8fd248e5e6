package com.drarevo.app.ui

import androidx.compose.runtime.Composable

@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
}
