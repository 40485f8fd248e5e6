package com.drarevo.app.ui.campaign

import androidx.compose.runtime.Composable
import com.drarevo.app.data.api.ContactPreviewDto

@Composable
fun ContactPickerScreen(
    viewModel: CampaignViewModel,
    onBack: () -> Unit,
    onApplySave: (List<ContactPreviewDto>, List<ContactPreviewDto>) -> Unit,
) {
}

/** Stores the picked contacts as the campaign's recipients; [filtered] is not kept. */
fun saveContacts(
    selected: List<ContactPreviewDto>,
    filtered: List<ContactPreviewDto>,
    viewModel: CampaignViewModel,
) {
    viewModel.selectedContacts = selected
    viewModel.formSelectedContacts = selected
}

/** The recipients of the campaign draft being edited. */
object CampaignDraftHolder {
    var recipients: List<ContactPreviewDto> = emptyList()
        private set

    fun updateRecipients(recipients: List<ContactPreviewDto>) {
        this.recipients = recipients
    }
}
