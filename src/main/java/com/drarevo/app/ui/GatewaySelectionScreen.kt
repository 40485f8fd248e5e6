/*
 * Lists the gateways held by VpnViewModel and hands a tap to both the view model and the caller.
 * Loading, empty and filled states are chosen from isLoading and the gateway list. The optional
 * skip action appears only when onSkip is non-null.
 */
package com.drarevo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevo.app.R
import com.drarevo.app.data.api.Gateway
import com.drarevo.app.ui.vpn.VpnViewModel

/**
 * Picks a gateway: VpnViewModel loads the list and stores the choice as the selected gateway, then
 * onSelectGateway opens it. The skip action shows only when onSkip is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GatewaySelectionScreen(
    onBack: () -> Unit,
    onSelectGateway: (Gateway) -> Unit,
    onSkip: (() -> Unit)?,
) {
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so the list
    // survives recomposition and configuration changes.
    val vpnViewModel: VpnViewModel = viewModel()
    val gateways by vpnViewModel.gateways.collectAsState()
    val isLoading by vpnViewModel.isLoading.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.gateway_list_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chat_back))
                    }
                },
                actions = {
                    if (onSkip != null) TextButton(onClick = onSkip) { Text(stringResource(R.string.vpn_permission_cancel)) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            when {
                // The spinner shows only while loading with nothing to show; a reload over an
                // existing list keeps the list visible.
                isLoading && gateways.isEmpty() -> CircularProgressIndicator()
                // Empty and not loading shows the none-available text.
                gateways.isEmpty() -> Text(stringResource(R.string.gateway_none_available))
                else -> LazyColumn {
                    // Keys are gateway ids, which LazyColumn requires to be unique within the
                    // list.
                    items(gateways, key = { it.id }) { gateway ->
                        ListItem(
                            headlineContent = { Text(gateway.name) },
                            supportingContent = { Text("${stringResource(R.string.gateway_status_label)}: ${gateway.status}") },
                            modifier = Modifier.clickable {
                                // The choice is stored before onSelectGateway navigates, so the
                                // gateway screen can find it when it reloads.
                                vpnViewModel.selectGateway(gateway)
                                onSelectGateway(gateway)
                            },
                        )
                    }
                }
            }
        }
    }
}
