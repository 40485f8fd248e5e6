/*
 * Renders a circular avatar: ContactAvatar tries the remote photo through Coil and falls back to
 * LetterAvatar when the URL is null or blank or when loading fails. The failure flag is
 * composition state keyed on the URL, so a new URL gets a fresh attempt while the same URL stays
 * on the letter.
 */
package com.drarevo.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Shared avatar component.
 * Shows the photo when there is one, otherwise (or when it fails to load) a letter avatar.
 */
@Composable
fun ContactAvatar(
    avatarUrl: String?,
    displayName: String?,
    size: Dp = 48.dp,
    isGroup: Boolean = false
) {
    // A null name gives "?" and an empty name gives an empty initial; for example, "anna" becomes
    // "A".
    val initial = (displayName ?: "?").take(1).uppercase()
    // onError below sets this flag, and the recomposition that follows switches to the letter
    // branch.
    var loadError by remember(avatarUrl) { mutableStateOf(false) }
    val showPhoto = !avatarUrl.isNullOrBlank() && !loadError

    if (showPhoto) {
        AsyncImage(
            model        = avatarUrl,
            contentDescription = "Avatar $displayName",
            modifier     = Modifier.size(size).clip(CircleShape),
            onError      = { loadError = true },
            contentScale = ContentScale.Crop
        )
    } else {
        LetterAvatar(initial, size, isGroup)
    }
}

@Composable
fun LetterAvatar(
    letter: String,
    size: Dp = 48.dp,
    isGroup: Boolean = false
) {
    // Groups get tertiaryContainer and an emoji in place of the letter, so the letter argument is
    // ignored for them.
    Surface(
        modifier = Modifier.size(size),
        shape    = CircleShape,
        color    = if (isGroup) MaterialTheme.colorScheme.tertiaryContainer
                   else        MaterialTheme.colorScheme.secondaryContainer
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text  = if (isGroup) "👥" else letter,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
