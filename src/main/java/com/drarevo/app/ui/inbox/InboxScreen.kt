/*
 * Collects the InboxViewModel flows as Compose state and lays out, top to bottom: a chip row of
 * organisation toggles, an optional AI-paused warning, the tab switch, loading and error lines,
 * and one of two LazyColumns. Every toggle, tab switch, retry and chat start is a call into the
 * view model; the screen itself keeps only the new-chat dialog flag and its phone text. The chat
 * list reads displayList and the group list reads groups. Two overlays sit outside the Scaffold:
 * the new-chat AlertDialog and an image Dialog shown while the view model holds a preview
 * conversation.
 */
package com.drarevo.app.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.drarevo.app.R
import com.drarevo.app.data.api.LastMessageData
import com.drarevo.app.data.toFullUrl
import com.google.gson.Gson

/**
 * The inbox: org toggles (AI agents, transcription, ghost mode), the Chats and Groups tabs, the
 * new-chat dialog and the image preview of a last message. Row taps go to onOpenChat.
 */
@Composable
fun InboxScreen(
    viewModel: InboxViewModel = viewModel(),
    onOpenChat: (String, String?) -> Unit,
    secretUnreadCount: Int = 0,
    onSecretChatsClick: (() -> Unit)? = null,
) {
    // This build is the wizard CRM, where the secret_chats route is not registered (NavHostContent).
    val isCrm = true
    // This Context is handed to every chat row through InboxItemContent.
    val context = LocalContext.current
    val displayList by viewModel.displayList.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val selectedTab by viewModel.selectedTab.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingGroups by viewModel.isLoadingGroups.collectAsState()
    val error by viewModel.error.collectAsState()
    val agentsPaused by viewModel.agentsPaused.collectAsState()
    val sttEnabled by viewModel.sttEnabled.collectAsState()
    val isTogglingAi by viewModel.isTogglingAi.collectAsState()
    val isTogglingStt by viewModel.isTogglingStt.collectAsState()
    val isTogglingGhost by viewModel.isTogglingGhost.collectAsState()
    val imagePreview by viewModel.imagePreviewConversation.collectAsState()
    // Passed to InboxItemContent as State, so only the rows read them.
    val playingConversationId = viewModel.playingConversationId.collectAsState()
    val isAudioLoading = viewModel.isAudioLoading.collectAsState()
    val ghostMode = viewModel.ghostMode.collectAsState()
    // Held with remember rather than rememberSaveable, so it does not survive the activity being
    // recreated.
    var showNewChat by remember { mutableStateOf(false) }

    // Returns at once without READ_CONTACTS; the observer forces a phone-book re-sync on changes.
    LaunchedEffect(viewModel) { viewModel.registerContactsObserver() }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { showNewChat = true }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.inbox_new_chat_title))
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The AI chip is selected while agents run, the inverse of agentsPaused, and is
                // disabled while isTogglingAi is true. The other two chips follow the same pattern
                // with their own flags.
                FilterChip(
                    selected = !agentsPaused, enabled = !isTogglingAi, onClick = { viewModel.toggleAgentsPaused() },
                    label = { Text(stringResource(if (agentsPaused) R.string.inbox_ai_paused else R.string.inbox_ai_active)) },
                )
                FilterChip(
                    selected = sttEnabled, enabled = !isTogglingStt, onClick = { viewModel.toggleSttEnabled() },
                    label = { Text(stringResource(if (sttEnabled) R.string.inbox_stt_active else R.string.inbox_stt_disabled)) },
                )
                // Ghost mode keeps one fixed label; only the selected look shows whether it is on.
                FilterChip(
                    selected = ghostMode.value, enabled = !isTogglingGhost, onClick = { viewModel.toggleGhostMode() },
                    label = { Text(stringResource(R.string.ghost_mode_active)) },
                )
                // Shown only when isCrm is false and a handler was given. With isCrm fixed to true
                // above, this block is not composed.
                if (!isCrm && onSecretChatsClick != null) {
                    IconButton(onClick = onSecretChatsClick) {
                        BadgedBox(badge = { if (secretUnreadCount > 0) Badge { Text(secretUnreadCount.toString()) } }) {
                            Icon(Icons.Default.Lock, contentDescription = stringResource(R.string.secret_chats_title))
                        }
                    }
                }
            }
            // The warning line appears only while agents are paused, right under the chips.
            if (agentsPaused) {
                Text(
                    stringResource(R.string.inbox_ai_paused_warning),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Tab indices are fixed: 0 is Chats and 1 is Groups. Any selectedTab other than 0
            // shows the group list below.
            TabRow(selectedTabIndex = selectedTab) {
                Tab(selected = selectedTab == 0, onClick = { viewModel.selectTab(0) }, text = { Text(stringResource(R.string.inbox_tab_chats)) })
                Tab(selected = selectedTab == 1, onClick = { viewModel.selectTab(1) }, text = { Text(stringResource(R.string.inbox_tab_groups)) })
            }
            // The bar follows isLoading on both tabs but isLoadingGroups only on the Groups tab,
            // so a group load shows nothing on Chats.
            if (isLoading || (selectedTab == 1 && isLoadingGroups)) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error row appears on either tab, and its retry always calls loadConversations,
            // even when Groups is showing.
            error?.let { message ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.inbox_load_error), color = MaterialTheme.colorScheme.error)
                        Text(message, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { viewModel.loadConversations() }) { Text(stringResource(R.string.inbox_retry)) }
                }
            }
            if (selectedTab == 0) {
                // If entry 3 is not a ChatEntry, its key is "ad_3", while chat entries use their
                // conversation id, so a chat row keeps its state when slots shift around it. Each
                // row gets a fresh InboxItemContent holding the whole list and reads its own
                // index.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Ad slots share one object, so their key is their position.
                    items(
                        displayList.size,
                        key = { index -> (displayList[index] as? ChatListItem.ChatEntry)?.conversation?.id ?: "ad_$index" },
                        contentType = ItemContentTypeMapper(NullItemMapper, displayList),
                    ) { index ->
                        InboxItemContent(displayList, viewModel, isCrm, context, onOpenChat, playingConversationId, isAudioLoading, ghostMode)(this, index)
                    }
                }
            } else {
                // Groups are keyed by jid and all share the null content type from
                // NullContentType; GroupItemContent reads the same groups list by index.
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        groups.size,
                        key = GroupItemKeyMapper({ it.jid }, groups),
                        contentType = GroupItemContentTypeMapper(NullContentType, groups),
                    ) { index ->
                        GroupItemContent(groups, viewModel, onOpenChat)(this, index)
                    }
                }
            }
        }
    }

    // The dialog is composed only while showNewChat is true, so the phone text remembered inside
    // starts empty each time it opens.
    if (showNewChat) {
        var phone by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewChat = false },
            title = { Text(stringResource(R.string.inbox_new_chat_title)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = phone, onValueChange = { phone = it }, singleLine = true,
                        label = { Text(stringResource(R.string.inbox_new_chat_phone_hint)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    // This is the same viewModel.error the list shows, so any error it holds,
                    // including one left over from loading, appears inside the dialog too.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.startDirectChat(phone) { conversationId ->
                        showNewChat = false
                        // The dialog closes on confirm only when startDirectChat invokes this
                        // callback with a conversation id; the chat then opens with null as the
                        // second argument.
                        onOpenChat(conversationId, null)
                    }
                }) { Text(stringResource(R.string.inbox_new_chat_open)) }
            },
            dismissButton = { TextButton(onClick = { showNewChat = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The dialog lives while imagePreviewConversation is non-null. Both dismissal and tapping the
    // image ask the view model to close it, rather than changing local state.
    imagePreview?.let { conversation ->
        val url = remember(conversation.lastMessageJson) {
            // Parsed the same way ConversationItem parses it, and re-parsed only when that JSON
            // changes; a parse failure gives a null media URL before toFullUrl.
            conversation.lastMessageJson?.let { try { Gson().fromJson(it, LastMessageData::class.java) } catch (_: Exception) { null } }?.mediaUrl.toFullUrl()
        }
        Dialog(onDismissRequest = { viewModel.closeImagePreview() }) {
            AsyncImage(
                model = url,
                contentDescription = stringResource(R.string.message_type_image),
                modifier = Modifier.fillMaxWidth().clickable { viewModel.closeImagePreview() },
            )
        }
    }
}
