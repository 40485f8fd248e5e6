/*
 * Two sources feed the screen: the view model's gateways state and VpnStatusMonitor's flow for
 * this phone. A sync is requested once when the screen enters composition and again on each tap of
 * refresh. The gateways value has three cases: null while nothing has loaded, an empty list, or
 * rows keyed by gateway id. Back and add only call the lambdas passed in.
 */
package com.drarevo.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevo.app.R
import com.drarevo.app.service.VpnStatusMonitor

/**
 * The Network tab: the organisation's gateways with their status, and the state of this phone's
 * tunnel. The list comes from the activity's MainViewModel, which requestSyncAfterNavigation also
 * refreshes; the add button opens the gateway selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamingGatewaysScreen(
    onBack: () -> Unit,
    onAddGateway: () -> Unit,
) {
    val context = LocalContext.current
    // Scoped to the activity, so the gateways list is shared with other screens of this activity.
    val viewModel: MainViewModel = viewModel(context as ComponentActivity)
    val gateways by viewModel.gateways.collectAsState()
    // remember keeps one flow across recompositions; until it emits, the status reads as
    // Disconnected.
    val vpnState by remember { VpnStatusMonitor.observeVpnStatus(context) }
        .collectAsState(VpnStatusMonitor.VpnState.Disconnected)
    // With Unit as the key, this runs once per entry into composition, not on recomposition;
    // leaving and coming back runs it again.
    LaunchedEffect(Unit) { viewModel.requestSyncAfterNavigation() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.gateway_list_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Its label reuses R.string.chat_back.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chat_back))
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.requestSyncAfterNavigation() }) {
                        // Refresh calls the same sync as the first composition.
                        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.gateway_refresh))
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddGateway) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.gateway_label))
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tunnel as ConnectivityManager sees it (a VPN network on this phone).
            Text(
                stringResource(
                    if (vpnState == VpnStatusMonitor.VpnState.Connected) R.string.status_connected
                    else R.string.status_disconnected
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            // A local copy lets the compiler smart-cast the delegated value after the null check.
            val list = gateways
            when {
                // Null is checked first so that isEmpty below runs on a non-null list; null and
                // empty show different texts.
                list == null -> Text(stringResource(R.string.gateway_initializing))
                list.isEmpty() -> Text(stringResource(R.string.gateway_none_available))
                else -> LazyColumn {
                    // Keys keep each row's identity across refreshes; LazyColumn requires them to
                    // be unique, so two gateways with the same id would fail.
                    items(list, key = { it.id }) { gateway ->
                        ListItem(
                            headlineContent = { Text(gateway.name) },
                            supportingContent = { Text("${stringResource(R.string.gateway_status_label)}: ${gateway.status}") },
                        )
                    }
                }
            }
        }
    }
}
