/*
 * Storing a message for the picker overwrites whatever target held. Sending leaves target
 * untouched, so nothing here closes a picker that is already open.
 */
package com.drarevo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.drarevo.app.data.local.entity.MessageEntity

/** A null emoji opens the reaction picker for the message; any other (empty takes one's reaction back) is sent. */
internal class ReactionHandler(
    private val viewModel: ChatViewModel,
    private val target: MutableState<MessageEntity?>,
) : (MessageEntity, String?) -> Unit {
    override fun invoke(message: MessageEntity, emoji: String?) {
        if (emoji == null) target.value = message else viewModel.sendReaction(message, emoji)
    }
}
