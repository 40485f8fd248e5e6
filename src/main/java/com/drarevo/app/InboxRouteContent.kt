/*
 * Builds the inbox route: it reads the unread count, the authentication flag and the two PIN
 * dialog flags from InboxViewModel, and it renders InboxScreen with navigation callbacks. Tapping
 * secret chats starts authentication. The code then opens the system biometric or
 * device-credential prompt if one is usable, and otherwise falls back to the app PIN. Every dialog
 * exit, whether success or dismiss, hides its dialog and calls finishAuthentication. Only the
 * success paths navigate to the secret chats route.
 */
package com.drarevo.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drarevo.app.ui.components.PinEntryDialog
import com.drarevo.app.ui.components.PinSetupDialog
import com.drarevo.app.ui.inbox.InboxScreen
import com.drarevo.app.ui.inbox.InboxViewModel

internal class InboxRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
      // The ViewModel comes from the current ViewModelStoreOwner, so its flags survive
      // recomposition and are shared by the dialogs and the click handler below.
      val inboxViewModel = viewModel<InboxViewModel>()
      val secretUnreadCount by inboxViewModel.secretUnreadCount.collectAsState()
      val context = LocalContext.current
      val isAuthenticating by inboxViewModel.isAuthenticating.collectAsState()
      val showPinSetup by inboxViewModel.showPinSetupDialog.collectAsState()
      val showPinEntry by inboxViewModel.showPinEntryDialog.collectAsState()
      // Each dialog is driven only by its own flag, so hiding it means clearing that flag in the
      // ViewModel.
      if (showPinSetup) {
        PinSetupDialog(
            onPinCreated = {
              inboxViewModel.hidePinSetup()
              inboxViewModel.finishAuthentication()
              navController.navigate(Screen.SecretChats.route)
            },
            onDismiss = {
              inboxViewModel.hidePinSetup()
              inboxViewModel.finishAuthentication()
            }
        )
      }
      if (showPinEntry) {
        PinEntryDialog(
            onSuccess = {
              inboxViewModel.hidePinEntry()
              inboxViewModel.finishAuthentication()
              navController.navigate(Screen.SecretChats.route)
            },
            onDismiss = {
              inboxViewModel.hidePinEntry()
              inboxViewModel.finishAuthentication()
            }
        )
      }
      InboxScreen(
          viewModel = inboxViewModel,
          onOpenChat = { conversationId, phone ->
            navController.navigate(Screen.Chat.createRoute(conversationId, phone))
          },
          secretUnreadCount = secretUnreadCount,
          onSecretChatsClick = {
            if (!isAuthenticating) {
              // Together with the isAuthenticating check above, this makes repeated taps do
              // nothing until finishAuthentication clears the flag.
              inboxViewModel.startAuthentication()
              val biometricManager = BiometricManager.from(context)
              // With the combined flags, BIOMETRIC_SUCCESS comes back when either a strong
              // biometric or a device credential is usable.
              val canAuth = biometricManager.canAuthenticate(
                  BiometricManager.Authenticators.BIOMETRIC_STRONG or
                  BiometricManager.Authenticators.DEVICE_CREDENTIAL
              )
              if (canAuth == BiometricManager.BIOMETRIC_SUCCESS) {
                val executor = ContextCompat.getMainExecutor(context)
                // The cast requires the hosting activity to be a FragmentActivity, and
                // BiometricPromptCallback receives the ViewModel and controller to handle the
                // outcome.
                val bp = BiometricPrompt(
                    context as FragmentActivity,
                    executor,
                    BiometricPromptCallback(inboxViewModel, navController, context)
                )
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getString(R.string.secret_chats_biometric_title))
                    .setSubtitle(context.getString(R.string.secret_chats_biometric_subtitle))
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                    .build()
                // Results are delivered on the main executor created above.
                bp.authenticate(promptInfo)
              } else {
                // No usable biometrics or device credential: fall back to the app PIN
                val app = context.applicationContext as DrarevoApp
                // A null stored hash means no PIN exists yet, so the user must create one before
                // entering it.
                if (app.prefs.secretChatsPinHash == null) {
                  inboxViewModel.showPinSetup()
                } else {
                  inboxViewModel.showPinEntry()
                }
              }
            }
          }
      )
    }
  }
