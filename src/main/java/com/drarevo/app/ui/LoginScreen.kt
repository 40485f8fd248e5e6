/*
 * Both sign-in buttons share one set of remembered local state: loading disables them while a
 * request runs, error holds the message shown under the fields, and showNoGoogleAccount opens a
 * dialog. Each path ends in signedIn on success, and every failure ends with loading reset in
 * finally. The back gesture and the guest button share goOn. The view model comes from the
 * activity, so its state is the same one that other screens of that activity see.
 */
package com.drarevo.app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevo.app.R
import com.drarevo.app.data.api.GoogleMobileAuthRequest
import com.drarevo.app.data.api.LoginRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch

/**
 * Sign-in with email and password (auth/login) or with a Google ID token from Credential Manager
 * (auth/google/mobile). Either way the tokens are stored, the session is marked authenticated,
 * the FCM token is registered and onLoggedIn runs. Back (also the guest button of an anonymous
 * session) goes on without an account: the session the user has, if any, becomes the app's.
 */
@Composable
fun LoginScreen(
    viewModel: MainViewModel = viewModel(LocalContext.current as ComponentActivity),
    isLite: Boolean = false,
    onLoggedIn: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showNoGoogleAccount by remember { mutableStateOf(false) }
    val prefs = viewModel.prefs

    // Tokens are saved before _isAuthenticated turns true, so whatever reacts to that flag already
    // finds them in prefs. A missing refresh token is stored as an empty string, and onLoggedIn
    // runs last.
    fun signedIn(accessToken: String, refreshToken: String?) {
        prefs.saveAuthTokens(accessToken, refreshToken ?: "")
        prefs.isAnonymous = false
        viewModel._isAuthenticated.value = true
        viewModel.registerFcmToken()
        onLoggedIn()
    }

    // With a stored token (for example an anonymous one), the session is marked authenticated
    // before leaving; with none, the screen only calls onBack and the user stays signed out.
    val goOn = {
        if (prefs.jwtToken != null) viewModel._isAuthenticated.value = true
        onBack()
    }
    // While this screen is composed, system back runs goOn instead of the default back action.
    BackHandler(onBack = goOn)

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.login_sign_in), style = MaterialTheme.typography.headlineSmall)
        // The warning appears only for an anonymous session, whose tokens signedIn overwrites.
        if (prefs.isAnonymous) {
            Text(stringResource(R.string.anon_upgrade_warning_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.anon_upgrade_warning_body), style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.login_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    // The icon shows the action the tap will take, for example hide while the
                    // password is visible.
                    Icon(
                        if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = stringResource(R.string.login_password_toggle),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Cleared at the start of every attempt, so a message never outlives the next try.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                scope.launch {
                    loading = true
                    error = null
                    try {
                        // The email is trimmed; the password is sent exactly as typed.
                        val r = viewModel.api.login(LoginRequest(email.trim(), password))
                        signedIn(r.accessToken, r.refreshToken)
                    } catch (e: Exception) {
                        // Every failure gets the same message; the exception itself is not shown.
                        error = context.getString(R.string.error_login)
                    } finally {
                        loading = false
                    }
                }
            },
            enabled = !loading && email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.login_sign_in)) }
        Text(stringResource(R.string.login_or), modifier = Modifier.align(Alignment.CenterHorizontally))
        OutlinedButton(
            onClick = {
                scope.launch {
                    loading = true
                    error = null
                    try {
                        // setFilterByAuthorizedAccounts(false) offers every Google account on the
                        // device, not only ones used with this app before. The server client id
                        // makes the ID token addressed to the backend's web client, so the server
                        // can check it.
                        val option = GetGoogleIdOption.Builder()
                            .setFilterByAuthorizedAccounts(false)
                            .setServerClientId(context.getString(R.string.default_web_client_id))
                            .build()
                        // getCredential suspends while the system account picker is shown.
                        val result = CredentialManager.create(context)
                            .getCredential(context, GetCredentialRequest.Builder().addCredentialOption(option).build())
                        // Only the ID token is sent on; the server answers with the app's own
                        // tokens.
                        val idToken = GoogleIdTokenCredential.createFrom(result.credential.data).idToken
                        val r = viewModel.api.googleMobileAuth(GoogleMobileAuthRequest(idToken))
                        signedIn(r.accessToken, r.refreshToken)
                    } catch (e: GetCredentialCancellationException) {
                        error = context.getString(R.string.login_google_cancelled)
                    } catch (e: GetCredentialException) {
                        // The error's class name and message decide between the no-account dialog
                        // and the inline error.
                        if (isNoGoogleAccountError(e.javaClass.name, e.message)) showNoGoogleAccount = true
                        else error = context.getString(R.string.login_google_error)
                    } catch (e: Exception) {
                        // Reached for other failures, including an error from googleMobileAuth.
                        error = context.getString(R.string.error_google_signin)
                    } finally {
                        loading = false
                    }
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.login_sign_in_google)) }
        // Offered only to an anonymous session; goOn keeps that session and marks it
        // authenticated.
        if (prefs.isAnonymous) {
            TextButton(onClick = goOn, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(stringResource(R.string.anon_upgrade_continue_button))
            }
        }
    }

    // Drawn after the column, so it sits above the form; dismissing it resets the flag.
    if (showNoGoogleAccount) {
        NoGoogleAccountDialog(context = context, onDismiss = { showNoGoogleAccount = false })
    }
}
