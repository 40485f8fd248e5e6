/*
 * Fills the screen with a Material Surface in the theme's background colour and renders the main
 * content inside it, creating a fresh MainActivityContent for the activity on each composition.
 */
package com.drarevo.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class MainActivityRoot(private val activity: MainActivity) {

    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            MainActivityContent(activity).Content()
        }
    }
}
