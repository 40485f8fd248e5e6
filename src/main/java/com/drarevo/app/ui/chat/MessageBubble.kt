/*
 * Draws one chat message and the controls under it. MessageBubble lays out the bubble from the
 * MessageEntity fields (direction, media type, text, transcription, translation, timestamp,
 * status), then adds the catalog card, the reactions and the action buttons below it. Changes go
 * out through the view model's methods and the onReaction, onImageTap and onLongPress callbacks.
 * The only state kept here is whether a manual translation is shown and, in the catalog card, the
 * edit text and the resend confirmation. The catalog card also reads the view model's set of
 * message ids with an action still running.
 */
package com.drarevo.app.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.drarevo.app.R
import com.drarevo.app.data.api.CatalogViewDto
import com.drarevo.app.data.getCatalogView
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.util.DateUtils
import com.google.gson.Gson

/**
 * One message: text, media, translation, transcription, status ticks, reactions, the per-message
 * actions and, for a catalog draft, its card. A long press asks to delete the message.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: MessageEntity,
    autoTranslate: Boolean,
    viewModel: ChatViewModel,
    onReaction: (MessageEntity, String?) -> Unit,
    onImageTap: (String) -> Unit,
    onLongPress: (String) -> Unit
) {
    val context = LocalContext.current
    // Only the exact value "OUT" counts as outgoing; any other direction is drawn as incoming, at
    // the start edge.
    val isOut = message.direction == "OUT"
    // A translation asked for by hand shows even with auto-translate off.
    val showTranslation = remember(message.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isOut) Alignment.End else Alignment.Start) {
        // combinedClickable requires an onClick, which is left empty here; only the long press
        // acts, reporting the message id.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isOut) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp).combinedClickable(onClick = {}, onLongClick = { onLongPress(message.id) })
        ) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                // Sender names appear only on incoming messages that carry one.
                if (!isOut && message.senderName != null) {
                    Text(message.senderName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                // Unknown media types draw nothing here, and neither does an image with no URL. A
                // voice duration is split into minutes and zero-padded seconds: 75 gives "1:15",
                // and 605 gives "10:05".
                when (message.mediaType) {
                    "IMAGE" -> message.mediaUrl?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = stringResource(R.string.message_type_image),
                            modifier = Modifier.size(200.dp).clickable { onImageTap(url) }
                        )
                    }
                    "VIDEO" -> Text(
                        stringResource(if (message.mediaUrl != null) R.string.play_video else R.string.video_unavailable),
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable(enabled = message.mediaUrl != null) {
                            // The click is enabled only when mediaUrl is non-null. The URL goes to
                            // whichever app handles ACTION_VIEW for video types.
                            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(message.mediaUrl), "video/*"))
                        }
                    )
                    "VOICE" -> Text(
                        message.mediaDuration?.let { stringResource(R.string.media_voice_with_duration, "%d:%02d".format(it / 60, it % 60)) }
                            ?: stringResource(R.string.media_voice)
                    )
                }
                // Voice messages skip the text body even when it is set.
                if (!message.text.isNullOrBlank() && message.mediaType != "VOICE") Text(message.text)
                // A transcription shows whenever one is present, with a microphone prefix,
                // whatever the translation setting.
                if (message.sttText != null) Text("🎤 ${message.sttText}", fontStyle = FontStyle.Italic)
                // showTranslation is keyed on message.id, so a manual reveal resets when this
                // bubble is given another message.
                if (message.textTranslated != null && (autoTranslate || showTranslation.value)) {
                    Text(message.textTranslated, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.secondary)
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // An unparseable timestamp leaves the time blank rather than failing the row.
                    Text(
                        DateUtils.parseIso8601(message.timestamp)?.let { DateUtils.formatChatTimestamp(it) } ?: "",
                        style = MaterialTheme.typography.labelSmall
                    )
                    if (isOut) MessageStatus(message.status)
                }
            }
        }
        // The card appears only when getCatalogView returns a view for this message.
        message.getCatalogView()?.let { CatalogDraftCard(message, it, viewModel) }
        MessageReactions(message, onReaction)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button stays until a manual translation has been both asked for and received.
            // While textTranslated is still null, another tap calls translateMessage again.
            if (!message.text.isNullOrBlank() && message.mediaType != "VOICE" && !(showTranslation.value && message.textTranslated != null)) {
                TextButton(onClick = { showTranslation.value = true; viewModel.translateMessage(message) }) {
                    Text(stringResource(R.string.msg_action_translate))
                }
            }
            // Shown only for voice messages without a transcription. It also sets showTranslation,
            // so a translation that arrives later is shown even with auto-translate off.
            if (message.mediaType == "VOICE" && message.sttText == null) {
                TextButton(onClick = { showTranslation.value = true; viewModel.transcribeMessage(message) }) {
                    Text(stringResource(if (autoTranslate) R.string.msg_action_transcribe_and_translate else R.string.msg_action_transcribe))
                }
            }
            // Passes null as the emoji, whereas MessageReactions passes an empty string, so
            // onReaction can tell the two taps apart.
            IconButton(onClick = { onReaction(message, null) }) {
                Icon(Icons.Filled.AddReaction, contentDescription = stringResource(R.string.chat_reaction_picker_title))
            }
        }
    }
}

/** Sent, delivered and read show their ticks; a message still sending or kept for retry shows its state. */
@Composable
private fun MessageStatus(status: String) {
    // Any status other than the three tick values is drawn as text: a clock for "SENDING" and a
    // warning sign for everything else.
    val tick = when (status) {
        "SENT" -> R.drawable.ic_tick_sent
        "DELIVERED" -> R.drawable.ic_tick_delivered
        "READ" -> R.drawable.ic_tick_read
        else -> null
    }
    if (tick != null) {
        // Color.Unspecified keeps the drawable's own colours instead of tinting it.
        Icon(painterResource(tick), contentDescription = status, modifier = Modifier.size(16.dp), tint = Color.Unspecified)
    } else {
        Text(if (status == "SENDING") "🕓" else "⚠", style = MaterialTheme.typography.labelSmall)
    }
}

/** Reactions by emoji; tapping one's own reaction takes it back. */
@Composable
private fun MessageReactions(message: MessageEntity, onReaction: (MessageEntity, String?) -> Unit) {
    // The JSON is parsed again only when the reactions string changes. Malformed JSON or a null
    // column gives an empty map, so nothing is drawn.
    val reactions: Map<String, List<String>> = remember(message.reactions) {
        message.reactions?.let { runCatching { Gson().fromJson<Map<String, List<String>>>(it, ReactionsTypeToken().type) }.getOrNull() } ?: emptyMap()
    }
    if (reactions.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The labels follow the map's order. A reaction counts as yours when its sender list holds
        // "me".
        reactions.forEach { (emoji, senders) ->
            if ("me" in senders) {
                Text(
                    stringResource(R.string.reaction_you_reacted, emoji),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clickable { onReaction(message, "") }
                )
            } else {
                Text(stringResource(R.string.reaction_contact_reacted, emoji), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * A catalog draft: approve (as is or edited), reject and resend, each disabled while an action on
 * this message runs. Resending when the delivery is unknown asks first.
 */
@Composable
private fun CatalogDraftCard(message: MessageEntity, catalog: CatalogViewDto, viewModel: ChatViewModel) {
    // Holds the ids of messages with a catalog action still running; every button on this card is
    // disabled while this message is among them.
    val inFlight = viewModel.inFlightActionMessageIds.collectAsState()
    val enabled = message.id !in inFlight.value
    // null keeps the edit dialog closed; a string opens it and holds the text being edited.
    val editing = remember { mutableStateOf<String?>(null) }
    val confirmResend = remember { mutableStateOf(false) }
    // Read once per composition. Resending needs this id, so without an effect id no resend button
    // appears.
    val effectId = catalog.latestEffectId
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.widthIn(max = 300.dp).padding(top = 2.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text(
                stringResource(if (catalog.producer == "AI") R.string.catalog_draft_producer_ai else R.string.catalog_draft_producer_human),
                style = MaterialTheme.typography.labelMedium
            )
            catalog.deliveryState?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            Row {
                // Approving as is sends null text, along with the action revision read from the
                // catalog view.
                if (catalog.canApprove) {
                    TextButton(enabled = enabled, onClick = { viewModel.approveCatalogDraft(message.id, null, catalog.actionRevision) }) {
                        Text(stringResource(R.string.catalog_action_approve))
                    }
                }
                if (catalog.canEdit) {
                    // The edit starts from the message text, else from the catalog's original
                    // text, else from an empty field.
                    TextButton(enabled = enabled, onClick = { editing.value = message.text ?: catalog.originalText ?: "" }) {
                        Text(stringResource(R.string.catalog_action_edit))
                    }
                }
                if (catalog.canReject) {
                    TextButton(enabled = enabled, onClick = { viewModel.rejectCatalogDraft(message.id, catalog.actionRevision) }) {
                        Text(stringResource(R.string.catalog_action_reject))
                    }
                }
                // Either resend or retry permission shows the same button. An "UNKNOWN" delivery
                // state asks for confirmation before resending.
                if ((catalog.canResend || catalog.canRetry) && effectId != null) {
                    TextButton(enabled = enabled, onClick = {
                        if (catalog.deliveryState == "UNKNOWN") confirmResend.value = true else viewModel.resendCatalogDraft(message.id, effectId)
                    }) { Text(stringResource(R.string.catalog_action_resend)) }
                }
            }
        }
    }
    // The confirm button approves with the edited text and closes the dialog first.
    editing.value?.let { text ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(stringResource(R.string.catalog_edit_dialog_title)) },
            text = { OutlinedTextField(value = text, onValueChange = { editing.value = it }) },
            confirmButton = {
                TextButton(onClick = { editing.value = null; viewModel.approveCatalogDraft(message.id, text, catalog.actionRevision) }) {
                    Text(stringResource(R.string.catalog_action_approve_edited))
                }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text(stringResource(R.string.chat_cancel)) } }
        )
    }
    // Only this path passes confirmUnknown = true; the plain resend above leaves it at its
    // default.
    if (confirmResend.value) {
        AlertDialog(
            onDismissRequest = { confirmResend.value = false },
            title = { Text(stringResource(R.string.catalog_resend_unknown_title)) },
            text = { Text(stringResource(R.string.catalog_resend_unknown_warning)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmResend.value = false
                    if (effectId != null) viewModel.resendCatalogDraft(message.id, effectId, confirmUnknown = true)
                }) { Text(stringResource(R.string.catalog_resend_confirm)) }
            },
            dismissButton = { TextButton(onClick = { confirmResend.value = false }) { Text(stringResource(R.string.chat_cancel)) } }
        )
    }
}
