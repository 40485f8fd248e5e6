package com.drarevo.app.ui.inbox

import androidx.compose.runtime.Composable

@Composable
fun InboxScreen(
    viewModel: InboxViewModel,
    onOpenChat: (String, String?) -> Unit,
    secretUnreadCount: Int,
    onSecretChatsClick: () -> Unit,
) {
}
