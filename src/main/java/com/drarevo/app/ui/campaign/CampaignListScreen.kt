/*
 * Shows the organisation's campaigns from CampaignViewModel as a scrolling list of cards. Card
 * buttons go either to the view model or to the edit callback. State comes from three collected
 * flows: the campaign list, a loading flag and an error message. Loading starts once when the
 * screen is entered, each error is shown as a long toast and then cleared, and create, edit and
 * back are left to the caller.
 */
package com.drarevo.app.ui.campaign

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.api.CampaignDto

/**
 * The organisation's campaigns with their status and progress. A draft can be started; a draft or
 * running campaign can be cancelled or edited; any campaign can be deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampaignListScreen(
    viewModel: CampaignViewModel,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val campaigns by viewModel.campaigns.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // Keyed on Unit, so the list is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadCampaigns() }
    // Runs again only when error changes. A non-null message is shown as a long toast, and
    // clearError() is called right after it.
    LaunchedEffect(error) {
        error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.clearError() }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.campaign_list_title)) },
                navigationIcon = { BackNavigationIcon(onBack = onBack) }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = onCreate) { Text(stringResource(R.string.campaign_create_btn)) }
        }
    ) { padding ->
        if (isLoading && campaigns.isEmpty()) {
            // The full-screen spinner appears only while loading with nothing to show. Once
            // campaigns exist, a reload keeps the list on screen instead of blanking it.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id keeps each card's item state tied to its campaign when the list
                // reorders or a campaign is deleted. Ids must be unique, because LazyColumn
                // rejects duplicate keys.
                items(campaigns, key = { it.id }) { campaign ->
                    CampaignCard(campaign, viewModel, onEdit)
                }
            }
        }
    }
}

@Composable
private fun CampaignCard(campaign: CampaignDto, viewModel: CampaignViewModel, onEdit: (String) -> Unit) {
    // Status is compared as exact uppercase strings. A card is open only for "DRAFT" or "RUNNING",
    // and any other value, including an unknown one, gets only the delete button.
    val open = campaign.status == "DRAFT" || campaign.status == "RUNNING"
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(campaign.name, style = MaterialTheme.typography.titleMedium)
            Text(campaignStatusLabel(campaign.status), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            // Arguments go to the progress string in the order sent, total, failed.
            Text(
                stringResource(R.string.campaign_progress, campaign.sentCount, campaign.totalCount, campaign.failedCount),
                style = MaterialTheme.typography.bodySmall
            )
            FlowRow {
                if (campaign.status == "DRAFT") {
                    // Start appears only for drafts. startCampaign gets an empty completion
                    // lambda, so this screen does nothing extra when the start finishes.
                    TextButton(onClick = { viewModel.startCampaign(campaign.id) {} }) { Text(stringResource(R.string.campaign_start_btn)) }
                }
                if (open) {
                    // Edit passes only the campaign id, and the caller decides where that leads.
                    TextButton(onClick = { onEdit(campaign.id) }) { Text(stringResource(R.string.campaign_edit_btn)) }
                    TextButton(onClick = { viewModel.cancelCampaign(campaign.id) }) { Text(stringResource(R.string.campaign_cancel_btn)) }
                }
                // Delete is offered for every status and calls the view model directly from the
                // card.
                TextButton(onClick = { viewModel.deleteCampaign(campaign.id) }) { Text(stringResource(R.string.campaign_delete_btn)) }
            }
        }
    }
}

/**
 * Maps known status codes to localised labels. An unknown code is shown as the raw string, so a
 * status "ARCHIVED" would appear as "ARCHIVED". It is composable because stringResource must be
 * called during composition.
 */
@Composable
private fun campaignStatusLabel(status: String): String = when (status) {
    "DRAFT" -> stringResource(R.string.campaign_status_draft)
    "RUNNING" -> stringResource(R.string.campaign_status_running)
    "COMPLETED" -> stringResource(R.string.campaign_status_done)
    "CANCELLED" -> stringResource(R.string.campaign_status_cancelled)
    "FAILED" -> stringResource(R.string.campaign_status_failed)
    else -> status
}
