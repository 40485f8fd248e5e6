/*
 * Draws a back-arrow icon button that calls onBack when tapped. The auto-mirrored arrow flips in
 * right-to-left layouts, and the button has no content description.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}
