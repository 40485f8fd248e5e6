/*
 * Lets the user choose campaign recipients from the contacts of the gateway stored in preferences.
 * Contacts are loaded into CampaignViewModel once and filtered locally by the search query. The
 * working selection is kept in local state that starts from viewModel.selectedContacts, and
 * nothing is written back while boxes are ticked. Done passes the selection and the filtered list
 * to onApplySave, and saveContacts is one handler that copies the selection into the view model.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.ContactPreviewDto
import com.drarevo.app.ui.components.ContactAvatar

/** Recipients picked for the draft campaign; the picker hands its selection here as well. */
object CampaignDraftHolder {
    /**
     * The setter is private, so only updateRecipients can replace this list. Being an object, it
     * keeps its value for the life of the process, independent of any screen.
     */
    var recipients: List<ContactPreviewDto> = emptyList()
        private set

    /**
     * Replaces the whole list with the given one and never merges it with what was stored before.
     */
    fun updateRecipients(recipients: List<ContactPreviewDto>) { this.recipients = recipients }
}

/** Puts the picker's selection into the create form, which reads selectedContacts. */
fun saveContacts(selected: List<ContactPreviewDto>, filtered: List<ContactPreviewDto>, viewModel: CampaignViewModel) {
    // Replaces the form's selection with exactly what the picker returned, so contacts unticked in
    // the picker drop out of the form.
    viewModel.selectedContacts = selected
}

/**
 * Contacts of the selected gateway, searchable by name or phone, with the form's current selection
 * checked. Done hands back the selection and the contacts the search currently shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPickerScreen(
    viewModel: CampaignViewModel,
    onBack: () -> Unit,
    onApplySave: (List<ContactPreviewDto>, List<ContactPreviewDto>) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one PrefsManager while this screen stays in composition, instead of creating
    // a new one on every recomposition.
    val prefs = remember { PrefsManager(context) }
    val contacts by viewModel.contacts.collectAsState()
    val isLoading by viewModel.isLoadingContacts.collectAsState()
    var query by remember { mutableStateOf("") }
    // The selection is copied from the view model only on first composition. Later ticks stay
    // local until Done, and onBack is not given them.
    var selected by remember { mutableStateOf(viewModel.selectedContacts) }
    // Loads once on entry, and only when a gateway id is stored. With no gateway, nothing is
    // requested and the list shows whatever the view model already holds.
    LaunchedEffect(Unit) { prefs.selectedGatewayId?.let { viewModel.loadContacts(it) } }
    // Recomputed on every recomposition. A blank query keeps all contacts. Otherwise the trimmed
    // query must appear in the display name, ignoring case, or in the phone string exactly as
    // written. For example, " ann " matches "Joanna", and "12" matches any phone containing "12".
    // Selected contacts hidden by the search stay selected.
    val filtered = contacts.filter {
        query.isBlank() || (it.displayName ?: "").contains(query.trim(), ignoreCase = true) || it.phone.contains(query.trim())
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.contacts_picker_title)) },
                navigationIcon = { BackNavigationIcon(onBack = onBack) }
            )
        },
        bottomBar = {
            Button(
                onClick = { onApplySave(selected, filtered) },
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(52.dp)
            ) {
                // Done stays enabled with nothing picked, so an empty selection can be handed
                // back. With three picked, the count argument is 3.
                Text(
                    if (selected.isEmpty()) stringResource(R.string.contacts_picker_done_empty)
                    else stringResource(R.string.contacts_picker_done, selected.size)
                )
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.contacts_picker_search)) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true
            )
            // The spinner replaces the list only while loading with no contacts yet. If contacts
            // are already present, the list stays during a reload.
            if (isLoading && contacts.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Phone acts as a contact's identity here: rows are keyed by it and selection
                    // is matched by it. Phones must therefore be unique within contacts, because
                    // LazyColumn rejects duplicate keys.
                    items(filtered, key = { it.phone }) { contact ->
                        val checked = selected.any { it.phone == contact.phone }
                        // Toggling assigns a new list instead of mutating the old one, which is
                        // what lets Compose see the change. Unticking removes every entry with
                        // that phone, and ticking appends the contact to the end.
                        val toggle = {
                            selected = if (checked) selected.filterNot { it.phone == contact.phone } else selected + contact
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The checkbox and the row call the same toggle, so a tap on either
                            // flips the selection once.
                            Checkbox(checked = checked, onCheckedChange = { toggle() })
                            // A contact without a display name falls back to its phone for both
                            // the avatar and the title, and then the phone is not repeated on a
                            // second line.
                            ContactAvatar(avatarUrl = contact.avatarUrl, displayName = contact.displayName ?: contact.phone, size = 40.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(contact.displayName ?: contact.phone, style = MaterialTheme.typography.bodyLarge)
                                if (contact.displayName != null) {
                                    Text(contact.phone, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
