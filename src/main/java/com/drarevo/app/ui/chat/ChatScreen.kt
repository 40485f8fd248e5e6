package com.drarevo.app.ui.chat

import androidx.compose.runtime.Composable

@Composable
fun ChatScreen(onBack: () -> Unit) {
}
