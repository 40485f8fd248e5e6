/*
 * Draws the screen of one gateway from MainViewModel state flows plus a system VPN status flow.
 * The screen itself keeps only the typed phone number and its empty-field error; connect,
 * disconnect and the pairing-code request go to the view model or to onConnect. The pairing
 * section appears only while tunnelConnected is true. Within it, a pairing code, once present,
 * adds the countdown, a copy button and numbered pairing steps.
 */
package com.drarevo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.service.VpnStatusMonitor

/**
 * One gateway (route gateway/{id}, opened by the selection, which stored it as the selected
 * gateway): the tunnel state with connect/disconnect, then WhatsApp pairing once the tunnel is up
 * (phone number → pairing code with its validity countdown; the pairing-status poll shows success).
 * [onConnect] runs the VPN consent flow, which ends in MainViewModel.connectTunnelConfirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GatewayScreen(
    gatewayId: String,
    viewModel: MainViewModel,
    onConnect: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // selectedGateway may still hold another gateway until the sync started below finishes, which
    // is why the title checks the id.
    val gateway by viewModel.selectedGateway.collectAsState()
    val tunnelConnected by viewModel.tunnelConnected.collectAsState()
    // remember keeps one observer flow across recompositions instead of starting a new one each
    // time; Disconnected is shown until its first value.
    val vpnState by remember { VpnStatusMonitor.observeVpnStatus(context) }
        .collectAsState(VpnStatusMonitor.VpnState.Disconnected)
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val isConnectingToWA by viewModel.isConnectingToWA.collectAsState()
    val pairingConnected by viewModel.pairingConnected.collectAsState()
    val pairingCode by viewModel.pairingCode.collectAsState()
    val timeRemaining by viewModel.timeRemaining.collectAsState()
    // The typed number survives configuration changes through rememberSaveable, while phoneEmpty
    // is plain remember and starts false again.
    var phone by rememberSaveable { mutableStateOf("") }
    var phoneEmpty by remember { mutableStateOf(false) }
    // The selection saved this id; reloading the gateways makes it the selected one.
    LaunchedEffect(gatewayId) { viewModel.requestSyncAfterNavigation() }

    // The title uses the gateway's name only when its id equals gatewayId, and otherwise the
    // generic gateway label.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(gateway?.takeIf { it.id == gatewayId }?.name ?: stringResource(R.string.gateway_label)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chat_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The status line follows the system VPN state, while the buttons and the pairing
            // section follow tunnelConnected, so the two can disagree for a moment.
            val state = if (vpnState == VpnStatusMonitor.VpnState.Connected) R.string.status_connected else R.string.status_disconnected
            Text("${stringResource(R.string.gateway_status_label)}: ${stringResource(state)}", style = MaterialTheme.typography.titleMedium)
            if (tunnelConnected) {
                OutlinedButton(onClick = { viewModel.disconnectTunnel() }) { Text(stringResource(R.string.action_disconnect)) }
            } else {
                // Connect is disabled while isLoading is true; Disconnect has no such guard.
                Button(onClick = onConnect, enabled = !isLoading) { Text(stringResource(R.string.action_connect)) }
            }
            // Any error from the view model shows under the buttons whether or not the tunnel is
            // up.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (tunnelConnected) {
                Text(stringResource(R.string.wa_pairing_title), style = MaterialTheme.typography.titleMedium)
                // Once pairing succeeds, the form and any code are replaced by the success texts.
                if (pairingConnected) {
                    Text(stringResource(R.string.pairing_success_title), style = MaterialTheme.typography.headlineSmall)
                    Text(stringResource(R.string.pairing_success_subtitle))
                } else {
                    if (isConnectingToWA) Text(stringResource(R.string.wa_connecting))
                    // Typing clears the empty-field error at once; it returns only on the next
                    // blank submit.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it; phoneEmpty = false },
                        label = { Text(stringResource(R.string.wa_phone_label)) },
                        isError = phoneEmpty,
                        supportingText = if (phoneEmpty) {{ Text(stringResource(R.string.wa_phone_empty)) }} else null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    // A blank entry only flags the field. Otherwise the number is sent with outer
                    // spaces trimmed, e.g. ' +49 151 ' becomes '+49 151', with the inner space
                    // kept.
                    Button(onClick = { if (phone.isBlank()) phoneEmpty = true else viewModel.requestPairingCode(phone.trim()) }) {
                        Text(stringResource(R.string.wa_get_code))
                    }
                    pairingCode?.let { code ->
                        Text(stringResource(R.string.pairing_code_label))
                        Text(code, style = MaterialTheme.typography.displaySmall)
                        // timeRemaining is split into minutes and zero-padded seconds, e.g. 125
                        // gives 2:05 and 59 gives 0:59.
                        Text(stringResource(R.string.pairing_code_valid_for, "%d:%02d".format(timeRemaining / 60, timeRemaining % 60)))
                        // The clip label is the localized pairing-code label; if no
                        // ClipboardManager is returned, nothing is copied.
                        TextButton(onClick = {
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.pairing_code_label), code))
                            Toast.makeText(context, R.string.pairing_code_copied, Toast.LENGTH_SHORT).show()
                        }) { Text(stringResource(R.string.pairing_code_copy)) }
                        Text(stringResource(R.string.pairing_instructions_title), style = MaterialTheme.typography.titleSmall)
                        // forEachIndexed numbers the five steps from 1 in list order.
                        listOf(R.string.pairing_step_1, R.string.pairing_step_2, R.string.pairing_step_3,
                            R.string.pairing_step_4, R.string.pairing_step_5).forEachIndexed { i, step ->
                            Text("${i + 1}. ${stringResource(step)}")
                        }
                    }
                }
            }
        }
    }
}
