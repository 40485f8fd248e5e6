/*
 * Fills a button row with a small sparkle icon, an 8dp gap and a label that depends on whether the
 * text already has content.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevo.app.R

@Composable
internal fun RowScope.AiAgentOutlinedButtonContent(text: MutableState<String>) {
    // With no content description, screen readers skip the icon and read only the label.
    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    // Whitespace-only text counts as blank, so "  " gets the setup label and "a" the improve one.
    Text(
        if (text.value.isNotBlank()) stringResource(R.string.onboarding_improve_with_ai) else stringResource(R.string.onboarding_setup_with_ai),
        fontSize = 13.sp
    )
}
