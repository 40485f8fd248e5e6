/*
 * Renders one message row of a lazy list by passing the item at the index to MessageBubble. Each
 * handler it passes wraps one piece of shared screen state, so bubble events become writes to
 * state the screen owns.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.drarevo.app.data.local.entity.MessageEntity

internal class MessageItemContent(
    private val items: List<Any>,
    private val viewModel: ChatViewModel,
    private val isAutoTranslate: State<Boolean>,
    private val reactionTargetMessage: MutableState<MessageEntity?>,
    private val fullscreenImageUrl: MutableState<String?>,
    private val messageToDeleteId: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Any item at this index that is not a MessageEntity throws ClassCastException.
        val message = items[index] as MessageEntity
        val autoTranslate = chatScreenAutoTranslate(isAutoTranslate)
        // Keyed on viewModel, so a new view model gets a new handler, while the two setters below
        // are remembered once per item.
        val reactionHandler = remember(viewModel) { ReactionHandler(viewModel, reactionTargetMessage) }
        val imageSetter = remember { FullscreenUrlSetter(fullscreenImageUrl) }
        val deleteSetter = remember { MessageDeleteSetter(messageToDeleteId) }

        MessageBubble(
            message = message,
            autoTranslate = autoTranslate,
            viewModel = viewModel,
            onReaction = reactionHandler,
            onImageTap = imageSetter,
            onLongPress = deleteSetter
        )
    }
}
