/*
 * Renders the services hub as one scrolling list of cards. ServicesScreen turns its nullable
 * callbacks and the catalog upload state into ServiceTile values, then draws each one with
 * ServiceTileCard. The CRM and gateway rows are plain always-enabled cards drawn by ServiceEntry.
 * The caller owns every action and the isOpening flag, and this code only renders them and
 * forwards clicks. The tile list is rebuilt on every recomposition, so a change in
 * catalogUploadUiState updates the catalog subtitle and spinner on the next frame.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.ui.catalog.CatalogUploadUiState

/**
 * The services hub. A null callback leaves its tile listed but unavailable (dimmed, not
 * clickable, "coming soon"); the catalog tile and the FAB both start the catalog upload, and the
 * tile says "opening" while catalogUploadUiState.isOpening.
 */
@Composable
fun ServicesScreen(
    onOpenGateways: () -> Unit,
    onOpenAgents: (() -> Unit)?,
    onCreateCampaign: (() -> Unit)?,
    onFabUploadCatalog: (() -> Unit)?,
    catalogUploadUiState: CatalogUploadUiState,
    isWizardCrm: Boolean,
    onViewCrm: (() -> Unit)?,
) {
    // Analytics and templates are hard-wired as unavailable with no-op clicks. The other three
    // tiles are available exactly when their callback is non-null. For example, with isOpening
    // true and onFabUploadCatalog set, the catalog tile shows the opening subtitle plus a spinner.
    val tiles = listOf(
        ServiceTile(R.string.services_hub_ai_agent, R.string.services_hub_ai_agent_subtitle, Icons.Filled.AutoAwesome,
            available = onOpenAgents != null, onClick = { onOpenAgents?.invoke() }),
        ServiceTile(R.string.services_hub_campaigns, R.string.services_hub_campaigns_subtitle, Icons.Filled.Campaign,
            available = onCreateCampaign != null, onClick = { onCreateCampaign?.invoke() }),
        ServiceTile(
            R.string.services_hub_catalog,
            if (catalogUploadUiState.isOpening) R.string.services_hub_catalog_opening else R.string.services_hub_catalog_subtitle,
            Icons.Filled.Inventory2,
            available = onFabUploadCatalog != null,
            onClick = { onFabUploadCatalog?.invoke() },
            showProgress = catalogUploadUiState.isOpening,
        ),
        ServiceTile(R.string.services_hub_analytics, R.string.services_hub_coming_soon, Icons.Filled.Analytics,
            available = false, onClick = {}),
        ServiceTile(R.string.services_hub_templates, R.string.services_hub_coming_soon, Icons.Filled.Description,
            available = false, onClick = {}),
    )
    // The inner padding from Scaffold is applied before the 16dp content padding, so list items
    // stay inside the area Scaffold leaves free.
    Scaffold(
        floatingActionButton = {
            if (onFabUploadCatalog != null) {
                FloatingActionButton(onClick = onFabUploadCatalog) {
                    // The button reuses the catalog tile's title as its label, so screen readers
                    // announce the same name for both ways into the upload.
                    Icon(Icons.Filled.UploadFile, contentDescription = stringResource(R.string.services_hub_catalog))
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Unlike the tiles, a missing CRM callback removes this row entirely instead of
            // dimming it. The list then starts with the gateways row.
            if (onViewCrm != null) {
                item { ServiceEntry(stringResource(R.string.nav_kanban), Icons.Filled.Dashboard, onViewCrm) }
            }
            // Gateways has a non-null callback, so this row is always present and always enabled.
            item { ServiceEntry(stringResource(R.string.gateway_list_title), Icons.Filled.Phone, onOpenGateways) }
            // Tiles are keyed by title resource, so the five keys are distinct. Keys must be
            // unique in a LazyColumn, and stable keys keep each tile's identity when the CRM row
            // above it appears or disappears.
            items(tiles, key = { it.titleRes }) { tile -> ServiceTileCard(tile) }
        }
    }
}

@Composable
private fun ServiceEntry(title: String, icon: ImageVector, onClick: () -> Unit) {
    // Unlike ServiceTileCard, this card has no enabled or alpha handling, so it is always
    // clickable.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so the title text alone carries the row's meaning for
            // accessibility.
            Icon(icon, contentDescription = null)
            // Giving the title weight 1f makes it take all the leftover width, which pins the
            // chevron to the trailing edge.
            Text(title, Modifier.weight(1f).padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
            Icon(Icons.Filled.ChevronRight, contentDescription = null)
        }
    }
}

@Composable
private fun ServiceTileCard(tile: ServiceTile) {
    // An unavailable tile is disabled, so it reads as not enabled to accessibility as well.
    Card(
        onClick = tile.onClick,
        enabled = tile.available,
        modifier = Modifier.fillMaxWidth().alpha(if (tile.available) 1f else 0.5f),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(tile.icon, contentDescription = null)
            // The weighted column fills the space between the icon and the optional spinner, so
            // long text wraps instead of pushing the spinner off the card.
            Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                Text(stringResource(tile.titleRes), style = MaterialTheme.typography.titleMedium)
                // An unavailable tile shows the coming-soon text no matter which subtitle it was
                // built with. A null agents callback therefore hides the agent subtitle.
                Text(
                    stringResource(if (tile.available) tile.subtitleRes else R.string.services_hub_coming_soon),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The spinner has a fixed 24dp size, so it fits beside the text in the 16dp-padded
            // row.
            if (tile.showProgress) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }
}
