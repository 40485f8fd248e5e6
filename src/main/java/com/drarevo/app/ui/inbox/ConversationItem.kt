/*
 * Builds one inbox row from a ConversationEntity plus caller-supplied playback and deal state. The
 * last message is parsed from JSON stored on the entity, and its media type picks one of three
 * previews: a voice play/stop toggle, an image thumbnail, or a text line that covers video,
 * reactions and plain previews. Every tap is forwarded to a callback; the only local state is the
 * two menu-open flags. The stage menu is built from dealStages, whose keys are matched
 * case-insensitively and whose list order is the menu order.
 */
package com.drarevo.app.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.drarevo.app.R
import com.drarevo.app.data.api.DealStageInfo
import com.drarevo.app.data.api.LastMessageData
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.data.toFullUrl
import com.drarevo.app.ui.components.ContactAvatar
import com.drarevo.app.util.DateUtils
import com.google.gson.Gson

/** Deal stages in funnel order, with their labels. */
internal val dealStages = listOf(
    "new" to R.string.deal_stage_new,
    "in_progress" to R.string.deal_stage_in_progress,
    "waiting_payment" to R.string.deal_stage_waiting_payment,
    "regular" to R.string.deal_stage_regular,
    "lost" to R.string.deal_stage_lost,
)

/**
 * One chat row: avatar, name, time, unread badge, the last message (text, a voice play/stop button
 * or an image thumbnail), the deal-stage badge and an overflow menu. Callbacks that are null hide
 * their action.
 */
@Composable
fun ConversationItem(
    conversation: ConversationEntity,
    isPlaying: Boolean,
    isLoadingAudio: Boolean,
    onPlayClick: () -> Unit,
    onStopClick: () -> Unit,
    onImageClick: () -> Unit,
    onMarkReadClick: (() -> Unit)?,
    onMoveToSecretClick: (() -> Unit)?,
    dealInfo: DealStageInfo?,
    onDealStageChange: ((String) -> Unit)?,
    onCreateDealClick: () -> Unit,
    onClick: () -> Unit,
) {
    // The first non-null value wins: contact name, then group name, then phone, then the localized
    // unknown-contact text; empty strings are not skipped.
    val name = conversation.contactName ?: conversation.groupName ?: conversation.contactPhone
        ?: stringResource(R.string.inbox_unknown_contact)
    // Parsed once per distinct JSON string, not on every recomposition. Any parse exception gives
    // null, and the text line then falls back to lastMessagePreview or the no-messages text.
    val lastMessage = remember(conversation.lastMessageJson) {
        conversation.lastMessageJson?.let { try { Gson().fromJson(it, LastMessageData::class.java) } catch (_: Exception) { null } }
    }
    // Upper-cased so that a stored "voice" or "Image" matches the checks below. It is null when
    // there is no parsed message or no media type.
    val mediaType = lastMessage?.mediaType?.uppercase()
    // Null, and so hidden, when lastMessageAt is missing or DateUtils cannot parse it.
    val time = conversation.lastMessageAt?.let { DateUtils.parseIso8601(it) }?.let { DateUtils.formatChatTimestamp(it) }
    var menuOpen by remember { mutableStateOf(false) }
    var stageMenuOpen by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Group styling applies only when type is exactly "GROUP"; the comparison is
        // case-sensitive.
        ContactAvatar(conversation.contactAvatarUrl, name, isGroup = conversation.type == "GROUP")
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (time != null) Text(time, style = MaterialTheme.typography.labelSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                when {
                    mediaType == "VOICE" || mediaType == "AUDIO" -> {
                        // VOICE and AUDIO share this preview. While audio loads, a spinner
                        // replaces the toggle, so no play or stop tap is possible until loading
                        // ends.
                        if (isLoadingAudio) {
                            CircularProgressIndicator(Modifier.padding(4.dp).size(24.dp), strokeWidth = 2.dp)
                        } else {
                            // The toggle ignores the new checked value and branches on isPlaying:
                            // when playing it calls onStopClick, otherwise onPlayClick. The icon
                            // follows isPlaying too.
                            IconToggleButton(checked = isPlaying, onCheckedChange = { if (isPlaying) onStopClick() else onPlayClick() }, modifier = Modifier.size(32.dp)) {
                                Icon(if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = stringResource(R.string.media_voice))
                            }
                        }
                        // mediaDuration is split by 60 into a minutes:padded-seconds string, so
                        // 125 becomes "2:05" and 59 becomes "0:59". With no duration, the plain
                        // voice label is shown.
                        val duration = lastMessage?.mediaDuration
                        Text(
                            if (duration != null) stringResource(R.string.media_voice_with_duration, "%d:%02d".format(duration / 60, duration % 60))
                            else stringResource(R.string.media_voice),
                            modifier = Modifier.weight(1f), maxLines = 1,
                        )
                    }
                    mediaType == "IMAGE" -> {
                        // The URL goes through toFullUrl. The thumbnail has its own click handler,
                        // onImageClick, separate from the row's onClick.
                        AsyncImage(
                            model = lastMessage?.mediaUrl.toFullUrl(),
                            contentDescription = stringResource(R.string.message_type_image),
                            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(4.dp)).clickable(onClick = onImageClick),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(lastMessage?.text ?: stringResource(R.string.message_type_image), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    else -> Text(
                        when {
                            // Order matters: video wins over a reaction, a reaction wins over
                            // text, and lastMessagePreview is preferred over the parsed message
                            // text. Any other media type, or none, lands in the last branch.
                            mediaType == "VIDEO" -> stringResource(R.string.message_type_video)
                            // Direction "OUT" picks the you-reacted text and anything else picks
                            // the contact-reacted text. lastMessage is non-null here because its
                            // reactionEmoji was.
                            lastMessage?.reactionEmoji != null -> stringResource(
                                if (lastMessage.direction == "OUT") R.string.reaction_you_reacted else R.string.reaction_contact_reacted,
                                lastMessage.reactionEmoji,
                            )
                            else -> conversation.lastMessagePreview ?: lastMessage?.text ?: stringResource(R.string.inbox_no_messages)
                        },
                        modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (conversation.unreadCount > 0) Badge { Text(conversation.unreadCount.toString()) }
            }
            if (dealInfo != null) {
                Box {
                    // Tapping opens the stage menu only when onDealStageChange is set; otherwise
                    // the chip only displays the stage. The label maps the stage through
                    // dealStages case-insensitively, so "IN_PROGRESS" shows the in-progress text,
                    // and an unknown stage is shown as its raw string.
                    AssistChip(
                        onClick = { if (onDealStageChange != null) stageMenuOpen = true },
                        label = { Text(dealStages.firstOrNull { it.first.equals(dealInfo.stage, true) }?.let { stringResource(it.second) } ?: dealInfo.stage) },
                    )
                    DropdownMenu(expanded = stageMenuOpen, onDismissRequest = { stageMenuOpen = false }) {
                        // All five stages are listed, the current one included. Picking one closes
                        // the menu and hands the stage key, such as "waiting_payment", to
                        // onDealStageChange.
                        dealStages.forEach { (stage, label) ->
                            DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                                stageMenuOpen = false
                                onDealStageChange?.invoke(stage)
                            })
                        }
                    }
                }
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.chat_more)) }
            // Each item closes the menu before running its action. Items appear only for callbacks
            // that are non-null, and mark-as-deal appears only when there is no deal yet.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                if (onMarkReadClick != null) DropdownMenuItem(text = { Text(stringResource(R.string.inbox_mark_as_read)) }, onClick = { menuOpen = false; onMarkReadClick() })
                if (onMoveToSecretClick != null) DropdownMenuItem(text = { Text(stringResource(R.string.secret_chats_move_to)) }, onClick = { menuOpen = false; onMoveToSecretClick() })
                // This item makes no callback itself; it opens the stage menu, where the stage is
                // actually picked.
                if (onDealStageChange != null) DropdownMenuItem(text = { Text(stringResource(R.string.inbox_change_deal_stage)) }, onClick = { menuOpen = false; stageMenuOpen = true })
                if (dealInfo == null) DropdownMenuItem(text = { Text(stringResource(R.string.inbox_mark_as_deal)) }, onClick = { menuOpen = false; onCreateDealClick() })
            }
        }
    }
}
