package com.drarevo.app.ui

import androidx.compose.runtime.Composable

@Composable
fun LanguageOnboardingScreen(
    onDone: () -> Unit,
    isLite: Boolean,
) {
}
