/*
 * Shows how many contacts are already chosen and a button that hands that same list to
 * onOpenContactPicker. It holds no state of its own, and the count comes only from
 * selectedContacts.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.api.ContactPreviewDto

/** Manual targeting: how many contacts are picked, and the button that opens the picker with them. */
@Composable
internal fun ManualContent(
    viewModel: CampaignViewModel,
    selectedContacts: List<ContactPreviewDto>,
    onOpenContactPicker: (List<ContactPreviewDto>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.campaign_target_selected_count, selectedContacts.size),
            style = MaterialTheme.typography.bodySmall,
        )
        // The list passed on is the one given to this composable, so the caller decides which
        // selection the picker starts from.
        OutlinedButton(onClick = { onOpenContactPicker(selectedContacts) }) {
            Text(stringResource(R.string.campaign_target_manual_btn))
        }
    }
}
