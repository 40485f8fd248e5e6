/*
 * Builds the screen for one conversation. The view model's flows are collected into State objects,
 * and the screen's own UI flags live in remembered state. Both go to the top bar, the input bar
 * and the message rows, which change the flags or call view-model methods. The view model answers
 * through its flows, which recompose the screen. One-shot values (the scroll request, toasts,
 * errors) are handled in effects and then consumed or cleared on the view model. Each dialog or
 * sheet is drawn only while its flag is true or its target value is non-null, and it closes when
 * that value is reset.
 */
package com.drarevo.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevo.app.R
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.util.LANGUAGES
import com.drarevo.app.util.VoiceRecorder
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The chat of one conversation. Its ViewModel comes from the navigation arguments (conversationId,
 * phone) through the SavedStateHandle constructor of [ChatViewModel].
 */
@Composable
fun ChatScreen(onBack: () -> Unit, viewModel: ChatViewModel = viewModel()) {
    val context = LocalContext.current
    // Each collectAsState subscription lasts as long as ChatScreen is in composition. The State
    // objects, not their values, go to the child pieces, so a child that reads .value recomposes
    // when that value changes.
    val messages = viewModel.messages.collectAsState()
    val scheduledMessages = viewModel.scheduledMessages.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val isAutoTranslate = viewModel.isAutoTranslate.collectAsState()
    val conversationLanguage = viewModel.conversationLanguage.collectAsState()
    val aiMode = viewModel.aiMode.collectAsState()
    val isAiActive = viewModel.isAiActive.collectAsState()
    val isGroupChat = viewModel.isGroupChat.collectAsState()
    val contactName = viewModel.contactName.collectAsState()
    val contactPhone = viewModel.contactPhone.collectAsState()
    val contactAvatarUrl = viewModel.contactAvatarUrl.collectAsState()
    val isSending = viewModel.isSending.collectAsState()
    val isSendingVoice = viewModel.isSendingVoice.collectAsState()
    val isSendingMedia = viewModel.isSendingMedia.collectAsState()
    val markedAsRead = viewModel.markedAsRead.collectAsState()
    val scrollToBottom = viewModel.scrollToBottom.collectAsState()
    val scheduleToast = viewModel.scheduleToast.collectAsState()
    val mediaError = viewModel.mediaError.collectAsState()
    val error = viewModel.error.collectAsState()

    // Screen-local state kept by remember survives recomposition but not a configuration change
    // such as rotation, so an open dialog or typed text is then lost.
    val showAttachmentMenu = remember { mutableStateOf(false) }
    val inputText = remember { mutableStateOf("") }
    val isRecording = remember { mutableStateOf(false) }
    val recordingSeconds = remember { mutableIntStateOf(0) }
    val showScheduleDialog = remember { mutableStateOf(false) }
    val showContactDetails = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showOnlyLanguageSettings = remember { mutableStateOf(false) }
    // A non-null value here or in the next two holders opens, in turn, the reaction picker, the
    // full-screen image or the delete confirmation drawn at the end of this function.
    val reactionTargetMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val fullscreenImageUrl = remember { mutableStateOf<String?>(null) }
    val messageToDeleteId = remember { mutableStateOf<String?>(null) }

    // There is one recorder per screen instance. The disposable effect keyed on it hands cleanup,
    // together with the recording flag, to VoiceRecorderDisposable for when the screen leaves
    // composition.
    val voiceRecorder = remember { VoiceRecorder(context) }
    DisposableEffect(voiceRecorder) { VoiceRecorderDisposable(voiceRecorder, isRecording) }
    // Recording starts only once RECORD_AUDIO is granted and the recorder is initialised.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && voiceRecorder.startRecording()) {
            // The counter is reset before the flag turns true, so the ticking effect below starts
            // from zero for each recording.
            recordingSeconds.intValue = 0
            isRecording.value = true
        }
    }
    // This effect is keyed on the flag. Turning recording on starts a loop that adds one each
    // second; turning it off restarts the effect, and the new loop exits without ticking. Example:
    // stopping after 3.5 seconds leaves the counter at 3.
    LaunchedEffect(isRecording.value) {
        while (isRecording.value) {
            delay(1000)
            recordingSeconds.intValue++
        }
    }
    // GetContent gives null when the picker is dismissed without a choice, and then nothing is
    // sent.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.sendMedia(uri, context)
    }

    val listState = rememberLazyListState()
    // Scrolls to the last message once the list has laid out every message.
    LaunchedEffect(messages.value.size, scrollToBottom.value) {
        // The effect restarts when the message count or the scroll flag changes, so a newly
        // arrived message scrolls the list down even without the flag. With no messages it skips
        // scrolling but still consumes the flag.
        if (messages.value.isNotEmpty()) {
            // first suspends until ItemCountMatches accepts a layout snapshot, so the scroll below
            // waits until the LazyColumn has received the current items.
            snapshotFlow { listState.layoutInfo }.first { ItemCountMatches(messages)(it) }
            // Example: 25 messages give index 24, the last item.
            listState.scrollToItem(messages.value.size - 1)
        }
        // The flag is consumed only after the scroll. Clearing it changes a key, so this effect
        // runs once more and scrolls to the end again.
        if (scrollToBottom.value) viewModel.consumeScrollToBottom()
    }
    // The toast is shown, then cleared on the view model. While the value stays the same the
    // effect is not restarted, so each value shows one toast.
    LaunchedEffect(scheduleToast.value) {
        scheduleToast.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.clearScheduleToast() }
    }
    // Media failures and general errors use the long toast duration; otherwise they are handled
    // the same way as the schedule toast.
    LaunchedEffect(mediaError.value) {
        mediaError.value?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.clearMediaError() }
    }
    LaunchedEffect(error.value) {
        error.value?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.clearError() }
    }

    // The bars receive state holders and mutable flags instead of values. Setting a flag there
    // opens the matching dialog or sheet further down.
    Scaffold(
        topBar = {
            ChatTopBar(
                onBack, isGroupChat, contactPhone, showContactDetails, contactAvatarUrl, contactName, showSettings,
                isSendingMedia, viewModel, aiMode, isAiActive, conversationLanguage, isAutoTranslate, showOnlyLanguageSettings
            )
        },
        bottomBar = {
            Box {
                // ChatInputBar returns a composable lambda, and the trailing () draws it here
                // inside the Box.
                ChatInputBar(
                    permissionLauncher, viewModel, showAttachmentMenu, inputText, isRecording, voiceRecorder,
                    recordingSeconds, isSendingVoice, showScheduleDialog, isSending
                )()
                // The menu shares the Box with the input bar, so it is anchored to that bar. It
                // opens through showAttachmentMenu, which the input bar also receives.
                DropdownMenu(expanded = showAttachmentMenu.value, onDismissRequest = { showAttachmentMenu.value = false }) {
                    // The menu closes before the picker launches. The MIME filter limits the
                    // system picker to images here and to videos in the next item.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.message_type_image)) },
                        onClick = { showAttachmentMenu.value = false; mediaPicker.launch("image/*") }
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.message_type_video)) },
                        onClick = { showAttachmentMenu.value = false; mediaPicker.launch("video/*") }
                    )
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Ghost mode: the chat is not marked read on open, so the operator marks it by hand.
            if (viewModel.app.prefs.ghostModeEnabled && !markedAsRead.value) {
                // The banner shows while the ghost-mode pref is on and markedAsRead is false. It
                // hides on the next composition after markedAsRead turns true.
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.ghost_mode_chat_banner), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { viewModel.manualMarkAsRead() }) { Text(stringResource(R.string.ghost_mode_mark_read)) }
                }
            }
            // weight(1f) gives the message list all the height left over by the banner and the
            // scheduled list.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The list is held as List<Any>; the key lambda casts each item back to
                // MessageEntity to read its id.
                val items: List<Any> = messages.value
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Built once per pass over the lazy content, then invoked for each visible
                    // index with content as its receiver.
                    val content = MessageItemContent(items, viewModel, isAutoTranslate, reactionTargetMessage, fullscreenImageUrl, messageToDeleteId)
                    // Keying by message id keeps each row's remembered state, such as a bubble's
                    // manual translation, with its message as items move. LazyColumn rejects two
                    // items that share a key.
                    items(items.size, KeyByIndex({ (it as MessageEntity).id }, items), ContentTypeByIndex(NullContentType, items)) { index ->
                        with(content) { invoke(index) }
                    }
                }
                // The spinner shows only while loading with an empty list. Loading over existing
                // messages keeps the list on screen with no spinner.
                if (isLoading.value && messages.value.isEmpty()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }
            // Scheduled messages sit under the history, outside the message list.
            if (scheduledMessages.value.isNotEmpty()) {
                val scheduled: List<Any> = scheduledMessages.value
                // Capped at 160dp so a long queue of scheduled messages scrolls in its own list
                // instead of squeezing the history above it.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 160.dp).padding(horizontal = 8.dp)) {
                    val content = ScheduledMessageContent(scheduled, viewModel)
                    items(scheduled.size) { index -> with(content) { invoke(index) } }
                }
            }
        }
    }

    // orEmpty turns a null phone into an empty one; the top bar sets this flag only for a
    // non-blank phone.
    if (showContactDetails.value) {
        ContactDetailsDialog(context, contactName.value, contactPhone.value.orEmpty()) { showContactDetails.value = false }
    }
    // The full sheet and the language-only sheet use separate flags, and each sheet's dismiss
    // resets only its own flag.
    if (showSettings.value) {
        ChatSettingsSheet(viewModel, showOnlyLanguage = false) { showSettings.value = false }
    }
    if (showOnlyLanguageSettings.value) {
        ChatSettingsSheet(viewModel, showOnlyLanguage = true) { showOnlyLanguageSettings.value = false }
    }
    // Confirm closes the dialog, schedules the current input text at the chosen epoch millis, then
    // empties the input field.
    if (showScheduleDialog.value) {
        ScheduleDialog(
            onDismiss = { showScheduleDialog.value = false },
            onConfirm = { millis ->
                showScheduleDialog.value = false
                viewModel.scheduleMessage(inputText.value, millis)
                inputText.value = ""
            }
        )
    }
    // Drawn while a reaction target is set. Any choice, Cancel or dismissal closes it by resetting
    // the target to null.
    reactionTargetMessage.value?.let { target ->
        AlertDialog(
            onDismissRequest = { reactionTargetMessage.value = null },
            title = { Text(stringResource(R.string.chat_reaction_picker_title)) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The same six emoji are offered for every message; the chosen one is sent for
                    // the target captured when the dialog was drawn.
                    listOf("👍", "❤️", "😂", "😮", "😢", "🙏").forEach { emoji ->
                        TextButton(onClick = { reactionTargetMessage.value = null; viewModel.sendReaction(target, emoji) }) {
                            Text(emoji, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { reactionTargetMessage.value = null }) { Text(stringResource(R.string.chat_cancel)) } }
        )
    }
    // The title and body depend on whether the message is a video. An id that is no longer among
    // the messages counts as not a video.
    messageToDeleteId.value?.let { id ->
        val isVideo = messages.value.find { it.id == id }?.mediaType == "VIDEO"
        // With text set to null, AlertDialog draws only the title and the buttons.
        AlertDialog(
            onDismissRequest = { messageToDeleteId.value = null },
            title = { Text(stringResource(if (isVideo) R.string.delete_video_title else R.string.delete)) },
            text = if (isVideo) { { Text(stringResource(R.string.delete_video_text)) } } else null,
            confirmButton = {
                TextButton(onClick = { messageToDeleteId.value = null; viewModel.deleteMessage(id) }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { messageToDeleteId.value = null }) { Text(stringResource(R.string.chat_cancel)) } }
        )
    }
    // usePlatformDefaultWidth = false lets the black box fill the whole window instead of keeping
    // to the platform's dialog width.
    fullscreenImageUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { setFullscreenImageUrl(fullscreenImageUrl, null) },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // FullscreenImageContent returns a composable lambda built from the URL and the state
            // holder; it is invoked here.
            Box(Modifier.fillMaxSize().background(Color.Black)) { FullscreenImageContent(url, fullscreenImageUrl)() }
        }
    }
}

// Delegate accessors of the screen's state, as its pieces call them.
internal fun chatScreenAutoTranslate(state: State<Boolean>): Boolean = state.value

internal fun chatScreenMessages(state: State<List<MessageEntity>>): List<MessageEntity> = state.value

/**
 * Passing null closes the full-screen image dialog, since that dialog is drawn only for a non-null
 * URL.
 */
internal fun setFullscreenImageUrl(state: MutableState<String?>, url: String?) { state.value = url }

/**
 * Returns the close icon as a composable lambda with a fixed white tint, using the settings close
 * string as its description.
 */
internal fun closeIconContent(): @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.chat_settings_close), tint = Color.White)
}

/** Contact details from the header: copy the phone, or add it to the phone's contacts. */
@Composable
private fun ContactDetailsDialog(context: Context, name: String?, phone: String, onDismiss: () -> Unit) {
    // A null name gets a resource title here and is left out of the add-contact intent below.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(name ?: stringResource(R.string.chat_contact_unknown_name)) },
        text = {
            Column {
                Text(phone)
                // Both actions close the dialog once they have run, so a single tap ends the
                // dialog.
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("phone", phone))
                    Toast.makeText(context, R.string.chat_contact_phone_copied, Toast.LENGTH_SHORT).show()
                    onDismiss()
                }) { Text(stringResource(R.string.chat_contact_copy_phone)) }
                // Opens the system insert-contact screen with the phone prefilled, and the name
                // too when it is known. The raw-contact MIME type is what this insert action is
                // sent with.
                TextButton(onClick = {
                    val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                        type = ContactsContract.RawContacts.CONTENT_TYPE
                        putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                        if (name != null) putExtra(ContactsContract.Intents.Insert.NAME, name)
                    }
                    context.startActivity(intent)
                    onDismiss()
                }) { Text(stringResource(R.string.chat_contact_add_to_contacts)) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_settings_close)) } }
    )
}

/**
 * The settings sheet (translation, history translation, keywords and monitoring) or, from the
 * language chip, the language-only sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatSettingsSheet(viewModel: ChatViewModel, showOnlyLanguage: Boolean, onDismiss: () -> Unit) {
    // The sheet collects the view model's flows itself rather than taking them from ChatScreen.
    val isAutoTranslate = viewModel.isAutoTranslate.collectAsState()
    val language = viewModel.conversationLanguage.collectAsState()
    val isTranslatingHistory = viewModel.isTranslatingHistory.collectAsState()
    val isGroupChat = viewModel.isGroupChat.collectAsState()
    val savedKeywords = viewModel.keywords.collectAsState()
    val savedMonitoring = viewModel.monitoringEnabled.collectAsState()
    // Keywords and monitoring are drafts seeded once from the saved values. Edits stay local until
    // Save, and later changes to the saved values do not reset them while the sheet stays open.
    val keywords = remember { mutableStateOf(savedKeywords.value) }
    val monitoring = remember { mutableStateOf(savedMonitoring.value) }
    val search = remember { mutableStateOf("") }
    // This is a case-insensitive substring match on each pair's second element, the label. Typing
    // "span" keeps a label such as "Spanish", and an empty query keeps every language.
    val languages = LANGUAGES.filter { it.second.contains(search.value, ignoreCase = true) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                stringResource(if (showOnlyLanguage) R.string.chat_lang_sheet_title else R.string.chat_settings_title),
                style = MaterialTheme.typography.titleLarge
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.chat_auto_translate), Modifier.weight(1f))
                // Toggling keeps the current language, falling back to "en" when none is set.
                Switch(
                    checked = isAutoTranslate.value,
                    onCheckedChange = { viewModel.setTranslation(it, language.value ?: "en") }
                )
            }
            Text(stringResource(R.string.chat_target_language), style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.chat_settings_search_lang)) }
            )
            // The bounded height lets this lazy list sit inside the vertically scrolling column,
            // which an unbounded nested list scrolling the same way does not allow.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                // Picking a language turns auto-translate on with that code; in the language-only
                // sheet it also closes the sheet.
                items(languages.size, contentType = LanguageItemsContentType(LanguageItemsNullContentType(), languages)) { index ->
                    LanguageItemContent(
                        languages, index, { auto, code -> viewModel.setTranslation(auto, code); if (showOnlyLanguage) onDismiss() },
                        isAutoTranslate.value, language.value ?: ""
                    )
                }
            }
            if (!showOnlyLanguage) {
                HorizontalDivider()
                // Disabled while history translation runs, so it cannot be started again from here
                // until that run ends.
                OutlinedButton(onClick = { viewModel.translateHistory() }, enabled = !isTranslatingHistory.value) {
                    TranslatingHistoryButtonContent(isTranslatingHistory.value)
                }
                HorizontalDivider()
                Text(stringResource(R.string.chat_settings_keywords), style = MaterialTheme.typography.titleSmall)
                if (isGroupChat.value) Text(stringResource(R.string.chat_group_monitoring_info), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = keywords.value,
                    onValueChange = { keywords.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.chat_keywords_hint)) }
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.chat_enable_monitoring), Modifier.weight(1f))
                    Switch(checked = monitoring.value, onCheckedChange = { monitoring.value = it })
                }
                // Keywords and monitoring are saved together, and only by this button. Dismissing
                // the sheet drops any unsaved edits along with the remembered drafts.
                Button(onClick = { viewModel.saveKeywords(keywords.value, monitoring.value) }) { Text(stringResource(R.string.chat_save)) }
            }
        }
    }
}

/** Picks a date, then a time; the chosen local moment goes to onConfirm in epoch millis. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScheduleDialog(onDismiss: () -> Unit, onConfirm: (Long) -> Unit) {
    // Starts one hour from now; the date picker holds days as UTC midnights.
    val later = remember { Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) } }
    // Example: if now is 23:30 on the 5th, an hour later is 00:30 on the 6th. The date picker then
    // preselects the UTC midnight of the 6th, and the time picker starts at 00:30.
    val laterDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // clear() zeroes every field, including hour and minute, so only the date set next
        // remains.
        clear()
        set(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
    }
    // Initial values apply only when the state is first created; the user's later picks are kept
    // across recomposition.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = laterDay.timeInMillis)
    val timeState = rememberTimePickerState(initialHour = later.get(Calendar.HOUR_OF_DAY), initialMinute = later.get(Calendar.MINUTE))
    // false shows the date step and true shows the time step. Both steps share one AlertDialog and
    // the two picker states.
    val pickingTime = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(16.dp),
        title = { Text(stringResource(if (pickingTime.value) R.string.schedule_pick_time else R.string.schedule_btn)) },
        text = { if (pickingTime.value) TimePicker(timeState) else DatePicker(dateState, title = null, headline = null, showModeToggle = false) },
        confirmButton = {
            if (!pickingTime.value) {
                // Next stays disabled until a date is selected, which the !! in the confirm step
                // relies on.
                TextButton(onClick = { pickingTime.value = true }, enabled = dateState.selectedDateMillis != null) { Text(stringResource(R.string.schedule_next)) }
            } else {
                // Example: the picker's UTC midnight for the 6th with 00:30 picked gives 00:30 on
                // the 6th in the device's time zone, returned in epoch millis.
                TextButton(onClick = {
                    // The picker's date is a UTC midnight; the day it names is taken at the local time picked.
                    val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = dateState.selectedDateMillis!! }
                    val at = Calendar.getInstance().apply {
                        // clear() also zeroes seconds and milliseconds, so the moment falls
                        // exactly on the picked minute.
                        clear()
                        set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), timeState.hour, timeState.minute)
                    }
                    onConfirm(at.timeInMillis)
                }) { Text(stringResource(R.string.schedule_confirm)) }
            }
        },
        dismissButton = {
            if (pickingTime.value) {
                // Back returns to the date step, and the date already picked stays selected.
                TextButton(onClick = { pickingTime.value = false }) { Text(stringResource(R.string.schedule_back)) }
            } else {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.schedule_cancel)) }
            }
        }
    )
}
