/*
 * Renders one row of the inbox's lazy list by index: a chat entry becomes a ConversationItem
 * followed by a thin divider, while an ad placeholder emits nothing. Every user action is
 * forwarded to the InboxViewModel, and optional actions are passed as null when they don't apply.
 * The playback, audio-loading and ghost-mode values are Compose State holders read during
 * composition, so rows recompose when they change.
 */
package com.drarevo.app.ui.inbox

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevo.app.R

class InboxItemContent(
    private val items: List<ChatListItem>,
    private val viewModel: InboxViewModel,
    private val isCrm: Boolean,
    private val context: Context,
    private val onConversationClick: (String, String?) -> Unit,
    private val playingConversationId: State<String?>,
    private val isAudioLoading: State<String?>,
    private val ghostMode: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list captured at construction.
        when (val item = items[index]) {
            is ChatListItem.ChatEntry -> {
                val conv = item.conversation
                // A row is marked playing or loading only when the shared id equals its own; for
                // example, a playing id of "c7" flags just the row for c7. Mark-read is offered
                // only in ghost mode, move-to-secret only outside CRM, and stage change only when
                // both deal info and a phone exist, while create-deal does nothing without a
                // phone.
                ConversationItem(
                    conversation = conv,
                    isPlaying = playingConversationId.value == conv.id,
                    isLoadingAudio = isAudioLoading.value == conv.id,
                    onPlayClick = { viewModel.toggleVoicePlayback(conv) },
                    onStopClick = { viewModel.stopPlayback() },
                    onImageClick = { viewModel.openImagePreview(conv) },
                    onMarkReadClick = if (ghostMode.value) {
                        { viewModel.markConversationAsRead(conv.id) }
                    } else null,
                    onMoveToSecretClick = if (!isCrm) {
                        {
                            // The confirmation toast shows right after the call, whatever the
                            // move's outcome.
                            viewModel.moveToSecret(conv.id)
                            Toast.makeText(context, context.getString(R.string.secret_chats_toast_moved_to), Toast.LENGTH_SHORT).show()
                        }
                    } else null,
                    dealInfo = item.dealInfo,
                    onDealStageChange = if (item.dealInfo != null && conv.contactPhone != null) {
                        { stageId -> viewModel.changeDealStage(item.dealInfo.dealId, conv.contactPhone, stageId) }
                    } else null,
                    onCreateDealClick = {
                        conv.contactPhone?.let { phone ->
                            viewModel.createDealForContact(phone, conv.contactName, conv.contactName)
                        }
                    },
                    onClick = {
                        onConversationClick(conv.id, conv.contactPhone)
                    }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
            // Ad slots render nothing in this list.
            is ChatListItem.AdPlaceholder -> {}
        }
    }
}
