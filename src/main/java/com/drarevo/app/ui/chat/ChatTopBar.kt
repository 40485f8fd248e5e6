/*
 * Draws the chat header: a back button, the tappable contact avatar and name, a settings button,
 * an optional progress bar and the AI status row. It takes state holders and mutable flags from
 * the chat screen. The flags it sets (contact details, full settings, language-only settings) are
 * what make that screen show its dialog or sheet. The view model is used only to cycle the AI
 * mode, and every other action is left to the caller.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.ui.components.ContactAvatar

/**
 * State holders are read here through .value, so any change to them recomposes this body.
 */
@Composable
internal fun ChatTopBar(
    onBack: () -> Unit,
    isGroupChat: State<Boolean>,
    contactPhone: State<String?>,
    showContactDetails: MutableState<Boolean>,
    contactAvatarUrl: State<String?>,
    contactName: State<String?>,
    showSettings: MutableState<Boolean>,
    isSendingMedia: State<Boolean>,
    viewModel: ChatViewModel,
    aiMode: State<String>,
    isAiActive: State<Boolean>,
    conversationLanguage: State<String?>,
    isAutoTranslate: State<Boolean>,
    showOnlyLanguageSettings: MutableState<Boolean>
) {
    // Status-bar inset padding keeps the header out from under the system status bar.
    Column(Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
        // The fixed 48dp row holds the back button, the title area and the settings button, in
        // that order.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Going back is left entirely to the caller's onBack; nothing is reset here first.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
            // The phone is copied to a local so the null check below can smart-cast it, which
            // State.value, being a property getter, does not allow.
            val isGroup = isGroupChat.value
            val phone = contactPhone.value
            // Contact details can only be opened for a direct chat with a known phone number
            val openProfileEnabled =
                !isGroup && phone != null && phone.isNotBlank()
            // weight(1f) gives this row all width left over by the two icon buttons, so settings
            // stays pinned at the end; a long name is ellipsized rather than pushing it out.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        enabled = openProfileEnabled,
                        onClickLabel = null,
                        role = null,
                        onClick = { showContactDetails.value = true }
                    ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // At 32dp the avatar fits inside the 48dp header row.
                ContactAvatar(
                    contactAvatarUrl.value,
                    contactName.value,
                    32.dp,
                    isGroupChat.value
                )
                // One line with ellipsis keeps the title inside the fixed 48dp header; a null name
                // falls back to the default title resource.
                Text(
                    text = contactName.value ?: stringResource(R.string.chat_default_title),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // This opens the full settings sheet; the language-only sheet is opened from the AI
            // status row instead.
            IconButton(onClick = { showSettings.value = true }) {
                Icon(Icons.Filled.Settings, contentDescription = null)
            }
        }
        // The progress bar shows only while media is sending, and it pushes the AI status row down
        // while visible.
        if (isSendingMedia.value) {
            // With no progress value passed, the bar is indeterminate and only signals that a send
            // is running.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // There is no top padding, so the status row sits right under the header row, with 4dp
        // below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 0.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The first callback cycles the AI mode in the view model; the second only sets the
            // language-only settings flag and leaves showSettings untouched.
            AiStatusIndicator(
                aiMode.value,
                isAiActive.value,
                conversationLanguage.value,
                isAutoTranslate.value,
                { viewModel.cycleAiMode() },
                { showOnlyLanguageSettings.value = true }
            )
        }
    }
}
