/*
 * Captures one scheduled message and the view model; each invoke passes that message's id to
 * cancelScheduled.
 */
package com.drarevo.app.ui.chat

import com.drarevo.app.data.api.ScheduledMessageResponse

/** Cancels the scheduled message. */
internal class ScheduledMessageAction(
    private val viewModel: ChatViewModel,
    private val scheduled: ScheduledMessageResponse,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelScheduled(scheduled.id)
    }
}
