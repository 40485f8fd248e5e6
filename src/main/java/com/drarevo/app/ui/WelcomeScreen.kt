/*
 * A centred column of title, tagline and up to three actions, followed by the optional notes; it
 * holds no state and reports every tap through the lambdas it is given.
 */
package com.drarevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R

/**
 * First screen when signed out. A null label falls back to the app's own string; the trial and
 * sign-in actions, and the security/TTL notes, are shown only when given.
 */
@Composable
fun WelcomeScreen(
    onGetStarted: () -> Unit,
    onTryLite: (() -> Unit)?,
    onSignIn: (() -> Unit)?,
    ctaGetStarted: String?,
    ctaTryLite: String?,
    ctaSignIn: String?,
    securityLabel: String?,
    liteIncludesTtl: String?,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The app name always comes from resources; no parameter overrides it.
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.welcome_tagline), style = MaterialTheme.typography.bodyLarge)
        // Get started is always shown, with welcome_start_free when no label is given.
        Button(onClick = onGetStarted) { Text(ctaGetStarted ?: stringResource(R.string.welcome_start_free)) }
        // The trial needs both a callback and a label; there is no fallback text.
        if (onTryLite != null && ctaTryLite != null) {
            TextButton(onClick = onTryLite) { Text(ctaTryLite) }
        }
        // Sign-in needs only the callback; its label falls back to welcome_have_account.
        if (onSignIn != null) {
            TextButton(onClick = onSignIn) { Text(ctaSignIn ?: stringResource(R.string.welcome_have_account)) }
        }
        // The TTL note comes before the security note, both in small text.
        if (liteIncludesTtl != null) Text(liteIncludesTtl, style = MaterialTheme.typography.bodySmall)
        if (securityLabel != null) Text(securityLabel, style = MaterialTheme.typography.bodySmall)
    }
}
