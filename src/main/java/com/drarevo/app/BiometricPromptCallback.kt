/*
 * Turns the result of the secret-chats biometric prompt into app state. Success and a final error
 * both call finishAuthentication first. Then success opens the SecretChats route and an error
 * shows a short toast.
 */
package com.drarevo.app

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.navigation.NavHostController
import com.drarevo.app.ui.inbox.InboxViewModel

/**
 * Ends the secret-chats authentication: success opens the vault, an error ends it with a toast. A
 * failed attempt keeps the prompt open, so onAuthenticationFailed is left as it is.
 */
internal class BiometricPromptCallback(
    private val viewModel: InboxViewModel,
    private val navController: NavHostController,
    private val context: Context,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        viewModel.finishAuthentication()
        navController.navigate(Screen.SecretChats.route)
    }

    /**
     * Cancelling the prompt also arrives here as an error, so it ends with the same denial toast.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        viewModel.finishAuthentication()
        Toast.makeText(context, R.string.secret_chats_access_denied, Toast.LENGTH_SHORT).show()
    }
}
