/*
 * Writes the tapped image URL into the given state holder, replacing any earlier value.
 */
package com.drarevo.app.ui.chat

import androidx.compose.runtime.MutableState

/** Opens the full-screen image view on the tapped image. */
internal class FullscreenUrlSetter(private val state: MutableState<String?>) : (String) -> Unit {
    override fun invoke(url: String) {
        state.value = url
    }
}
