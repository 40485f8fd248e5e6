/*
 * Shows the secret conversations from SecretChatsViewModel.secretConversations as a list under a
 * title bar with a back button. Tapping a row opens that chat, and each row's button asks the view
 * model to move the conversation to the main chats. Because the list is collected as state, the
 * screen recomposes whenever the view model publishes a new list, so a moved conversation leaves
 * the screen only once that list changes.
 */
package com.drarevo.app.ui.inbox

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.ui.components.ContactAvatar

/** The secret conversations, each with a "move to main chats" action. */
@Composable
fun SecretChatsScreen(viewModel: SecretChatsViewModel, onOpenChat: (String, String?) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val conversations by viewModel.secretConversations.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.secret_chats_title))
        }
        LazyColumn {
            // Rows are keyed by conversation id, so Compose matches rows by conversation rather
            // than by position when the list changes. The shown name falls back from the contact's
            // name to their phone number, then to the "unknown contact" string.
            items(conversations, key = { it.id }) { conv ->
                val name = conv.contactName ?: conv.contactPhone ?: stringResource(R.string.inbox_unknown_contact)
                // A tap passes the conversation id and the phone number, which is null when the
                // contact has none.
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenChat(conv.id, conv.contactPhone) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ContactAvatar(conv.contactAvatarUrl, name)
                    Spacer(Modifier.width(12.dp))
                    // The weight gives the text column all the width the avatar and button leave,
                    // so long names and previews are cut with an ellipsis instead of pushing the
                    // button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A missing preview is drawn as an empty line.
                        Text(conv.lastMessagePreview ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The toast appears as soon as moveToMain returns, without waiting for the
                    // list to change.
                    TextButton(onClick = {
                        viewModel.moveToMain(conv.id)
                        Toast.makeText(context, R.string.secret_chats_toast_moved_from, Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.secret_chats_move_from)) }
                }
            }
        }
    }
}
