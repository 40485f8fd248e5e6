/*
 * Shows one image filling the screen, scaled with Fit so the whole image stays visible, with a
 * close button over its top-start corner. Tapping the image and pressing the button both pass null
 * to setFullscreenImageUrl with the shared state, so both take the same dismiss path.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

internal class FullscreenImageContent(
    private val url: String,
    private val fullscreenImageUrl: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { setFullscreenImageUrl(fullscreenImageUrl, null) },
                contentScale = ContentScale.Fit,
            )
            // Declared after the image, so it draws on top of it within the Box and stays
            // tappable.
            IconButton(
                onClick = { setFullscreenImageUrl(fullscreenImageUrl, null) },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp),
                content = closeIconContent(),
            )
        }
    }
}
