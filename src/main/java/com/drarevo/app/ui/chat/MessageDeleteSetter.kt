/*
 * Writes the given message id into the shared nullable state and replaces any earlier id; nothing
 * here clears it.
 */
package com.drarevo.app.ui.chat

import androidx.compose.runtime.MutableState

/** Asks to confirm the deletion of the long-pressed message. */
internal class MessageDeleteSetter(private val state: MutableState<String?>) : (String) -> Unit {
    override fun invoke(messageId: String) {
        state.value = messageId
    }
}
