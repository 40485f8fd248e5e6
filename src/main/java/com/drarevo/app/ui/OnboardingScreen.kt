package com.drarevo.app.ui

import androidx.compose.runtime.Composable

@Composable
fun OnboardingScreen(
    onFinish: () -> Unit,
    onOpenGateways: () -> Unit,
) {
}
