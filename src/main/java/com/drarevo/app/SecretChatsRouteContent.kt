/*
 * Builds the secret chats route from a SecretChatsViewModel and SecretChatsScreen. Opening a chat
 * pushes the chat route, and back pops this entry off the stack.
 */
package com.drarevo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drarevo.app.ui.inbox.SecretChatsScreen
import com.drarevo.app.ui.inbox.SecretChatsViewModel

internal class SecretChatsRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
      val secretChatsViewModel = viewModel<SecretChatsViewModel>()
      SecretChatsScreen(
          viewModel = secretChatsViewModel,
          onOpenChat = { conversationId, phone ->
            navController.navigate(Screen.Chat.createRoute(conversationId, phone))
          },
          onBack = { navController.popBackStack() }
      )
    }
  }
