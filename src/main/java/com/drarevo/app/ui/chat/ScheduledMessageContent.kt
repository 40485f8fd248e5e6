/*
 * Renders one scheduled-message row by casting the item at the index to ScheduledMessageResponse
 * and passing it to ScheduledMessageBubble with an action object.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.drarevo.app.data.api.ScheduledMessageResponse

internal class ScheduledMessageContent(
    private val items: List<Any>,
    private val viewModel: ChatViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val message = items[index] as ScheduledMessageResponse
        // Keyed on both viewModel and message, so a changed item gets a fresh action object bound
        // to it.
        val actions = remember(viewModel, message) {
            ScheduledMessageAction(viewModel, message)
        }

        ScheduledMessageBubble(
            scheduled = message,
            onAction = actions
        )
    }
}
