/*
 * Renders the form for creating a campaign and sends it through CampaignViewModel, which holds
 * every form field, so values outlive this composable. The screen reads those fields on each
 * recomposition, checks hours, reply window and target to decide whether the create button is
 * enabled, then calls createCampaign with the selected gateway from PrefsManager. When creation
 * succeeds, its callback stores the new id and count in saveable state and opens a dialog. That
 * dialog either starts the campaign or skips starting; on either path the form is cleared and
 * onCreated leaves the screen.
 */
package com.drarevo.app.ui.campaign

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.ContactPreviewDto
import kotlin.math.roundToInt

/**
 * Callers supply navigation through three lambdas: onBack for the top bar, onCreated once the
 * confirm dialog is resolved, and onOpenContactPicker, which receives the current manual
 * selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampaignCreateScreen(
    viewModel: CampaignViewModel,
    onBack: () -> Unit,
    onCreated: () -> Unit,
    onOpenContactPicker: (List<ContactPreviewDto>) -> Unit
) {
    // The same context is used for the PrefsManager below and for the error toasts.
    val context = LocalContext.current
    // remember keeps one PrefsManager across recompositions; the gateway id is read from it when
    // the button is pressed, not when the screen is composed.
    val prefs = remember { PrefsManager(context) }
    // Both flows are collected as Compose state, so every change of isCreating or error recomposes
    // the screen and re-keys the two effects below.
    val isCreating by viewModel.isCreating.collectAsState()
    val error by viewModel.error.collectAsState()
    // This is read straight from the view model on each recomposition; it feeds the target
    // section, the MANUAL validity check and the phone list sent on create.
    val selectedContacts = viewModel.selectedContacts

    // Guard against a double click: a local flag, set when the button is pressed
    // and cleared when isCreating turns false or the createCampaign result arrives.
    var clickInProgress by remember { mutableStateOf(false) }
    // Keyed on isCreating, so this runs on every transition a frame sees. When a request finishes, including a
    // failed one where onCreated is never called, the button becomes clickable again.
    LaunchedEffect(isCreating) { if (!isCreating) clickInProgress = false }
    // Clearing the error after the toast keeps the same message from showing again on
    // recomposition. The resulting null relaunches this effect, which then does nothing. A failure
    // within one frame never shows isCreating as true, so the error frees the button too.
    LaunchedEffect(error) {
        // The flag is reset before the toast is shown, so the button is usable again by the time
        // the message appears.
        error?.let {
            clickInProgress = false
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    // The start confirmation dialog is shown here, right
    // after a successful createCampaign — before the form is reset and navigation goes back.
    var showConfirmDialog by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the pending id, the count and the dialog flag across configuration
    // changes, so a dialog that was open reappears with the same campaign after rotation.
    var pendingCampaignId by rememberSaveable { mutableStateOf<String?>(null) }
    // The count is only shown in the dialog body; it comes from the second argument of
    // createCampaign's onCreated callback.
    var pendingTotalCount by rememberSaveable { mutableStateOf(0) }

    // Both conditions must hold, and the pendingCampaignId!! in the confirm button depends on this
    // check. Tapping outside the dialog only hides it: the form is kept and no navigation happens,
    // unlike Cancel.
    if (showConfirmDialog && pendingCampaignId != null) {
        AlertDialog(
            onDismissRequest = {
                showConfirmDialog = false
            },
            title = { Text(stringResource(R.string.campaign_start_confirm_title)) },
            text = { Text(stringResource(R.string.campaign_start_confirm_body, pendingTotalCount)) },
            confirmButton = {
                Button(onClick = {
                    showConfirmDialog = false
                    viewModel.startCampaign(pendingCampaignId!!) {
                        // The form is cleared and the screen is left only inside startCampaign's
                        // callback, so the screen stays in place until that callback runs.
                        viewModel.clearCreateForm()
                        onCreated()
                    }
                }) { Text(stringResource(R.string.campaign_start_btn)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showConfirmDialog = false
                    viewModel.clearCreateForm()
                    onCreated()
                }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    // The outer padding is applied before imePadding, so the keyboard inset is added on top of the
    // bars. verticalScroll comes last, so the whole padded column scrolls when the keyboard
    // shrinks the space.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    BackNavigationIcon(onBack = onBack)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each input filter below rejects an edit that breaks its rule, so the stored value
            // never exceeds it; a paste over the limit is dropped whole rather than cut short.
            Spacer(Modifier.height(4.dp))

            // Field: Name (max 100)
            OutlinedTextField(
                value = viewModel.formName,
                onValueChange = { if (it.length <= 100) viewModel.formName = it },
                label = { Text(stringResource(R.string.campaign_name_label)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            // Field: Message template (max 4096) — multiline
            OutlinedTextField(
                value = viewModel.formTemplate,
                onValueChange = { if (it.length <= 4096) viewModel.formTemplate = it },
                label = { Text(stringResource(R.string.campaign_template_label)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                placeholder = { Text(stringResource(R.string.campaign_template_silent_hint)) },
                supportingText = { Text("${viewModel.formTemplate.length}/4096") }
            )

            // Campaign target
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                // A new section object is built on every recomposition and its Content runs with
                // that object as receiver. The view model is passed as all three delegates, so
                // keyword text, target mode and keyword preview state all live in the same view
                // model.
                with(CampaignCreateTargetSection(
                    targetModeDelegate = viewModel,
                    keywordTextDelegate = viewModel,
                    keywordPreviewDelegate = viewModel,
                    viewModel = viewModel,
                    prefs = prefs,
                    selectedContacts = selectedContacts,
                    onOpenContactPicker = onOpenContactPicker
                )) { Content() }
            }

            // Daily limit (slider from 10 to 200)
            Column {
                // Rounded to the nearest whole number, matching the value sent in createCampaign.
                Text(
                    stringResource(R.string.campaign_daily_limit, viewModel.formDailyLimit.roundToInt()),
                    style = MaterialTheme.typography.bodyMedium
                )
                // With steps = 18 there are 18 stops between the ends, giving 19 intervals of (200
                // − 10) / 19 = 10, so the thumb snaps to 10, 20, …, 200 and roundToInt only
                // removes float noise.
                Slider(
                    value = viewModel.formDailyLimit,
                    onValueChange = { viewModel.formDailyLimit = it },
                    valueRange = 10f..200f,
                    steps = 18,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Sending hours — two fields (from / to).
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label falls back to 9 and 20 when a field is empty or not a number, the same
                // defaults createCampaign receives, although the button stays disabled in that
                // case.
                Text(
                    stringResource(
                        R.string.campaign_working_hours,
                        viewModel.formSendFromHourStr.toIntOrNull() ?: 9,
                        viewModel.formSendToHourStr.toIntOrNull() ?: 20
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The filter accepts up to two digits or an empty string, so "7a" and "123"
                    // are rejected while "24" is kept and then fails the 0..23 check in
                    // hoursValid.
                    OutlinedTextField(
                        value = viewModel.formSendFromHourStr,
                        onValueChange = { v ->
                            if (v.length <= 2 && (v.isEmpty() || v.all { it.isDigit() }))
                                viewModel.formSendFromHourStr = v
                        },
                        label = { Text(stringResource(R.string.campaign_send_from_hour_wholetext)) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // The empty string is allowed so the user can clear the field before typing a
                    // new value; an empty field parses to null and disables the button.
                    OutlinedTextField(
                        value = viewModel.formSendToHourStr,
                        onValueChange = { v ->
                            if (v.length <= 2 && (v.isEmpty() || v.all { it.isDigit() }))
                                viewModel.formSendToHourStr = v
                        },
                        label = { Text(stringResource(R.string.campaign_send_to_hour_wholetext)) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            }

            // ── Section: Auto-responder to the client's reply ──────────────────────────
            // Card colour: expanded — stronger, prompt not empty — paler, otherwise — surfaceVariant.
            val agentCardColor = when {
                // The order of the branches matters: an expanded section gets the strongest tint
                // even when the prompt is blank, and a collapsed section with text gets the paler
                // tint.
                viewModel.formAgentSectionExpanded -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                viewModel.formReplyPrompt.isNotBlank() -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.15f)
                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = agentCardColor)
            ) {
                // The values are passed in after being read here, so editing them in the view
                // model recomposes this card and also updates its colour above.
                AgentSection(
                    viewModel = viewModel,
                    expanded = viewModel.formAgentSectionExpanded,
                    prompt = viewModel.formReplyPrompt,
                    windowHoursStr = viewModel.formReplyWindowHoursStr
                )
            }

            Spacer(Modifier.height(8.dp))

            // "Create campaign" button
            // Fields are validated BEFORE the VM call (not after)
            val fromHourInt = viewModel.formSendFromHourStr.toIntOrNull()
            // These parsed hours are recomputed on each recomposition and captured by onClick, so
            // the request sends exactly the values that passed validation.
            val toHourInt = viewModel.formSendToHourStr.toIntOrNull()
            // The range is strict, so from 9 to 20 passes, from 20 to 9 fails, and equal hours
            // such as 9 to 9 also fail. A window that crosses midnight cannot be entered.
            val hoursValid = fromHourInt != null && toHourInt != null
                && fromHourInt in 0..23 && toHourInt in 0..23
                && fromHourInt < toHourInt
            // Reply window: 1..168 h (at most 7 days).
            val replyWindowValid = when {
                // The window is checked only when a prompt is present. With a blank prompt the
                // text is ignored here, and createCampaign gets 72 if the text does not parse.
                viewModel.formReplyPrompt.isNotBlank() -> {
                    val h = viewModel.formReplyWindowHoursStr.toIntOrNull()
                    h != null && h in 1..168
                }
                else -> true
            }
            // This when has no else branch, so it covers every TargetMode. KEYWORD needs a Found
            // preview, so a preview still loading or with no match keeps the button disabled.
            val targetValid = when (viewModel.formTargetMode) {
                TargetMode.ALL -> true
                TargetMode.KEYWORD -> viewModel.formKeywordPreview is KeywordPreviewState.Found
                TargetMode.MANUAL -> selectedContacts.isNotEmpty()
            }
            // The flag is set after the gateway check, so a missing gateway ends the click with
            // the button still usable. onCreated clears it on success.
            Button(
                onClick = {
                    if (clickInProgress) return@Button
                    val gatewayId = prefs.selectedGatewayId ?: return@Button
                    clickInProgress = true
                    val phones = when (viewModel.formTargetMode) {
                        // A null list stands for the ALL mode. Nothing is built here from the
                        // contact list.
                        TargetMode.ALL -> null
                        // The safe cast yields null if the preview changed from Found between the
                        // last recomposition and the click.
                        TargetMode.KEYWORD -> (viewModel.formKeywordPreview as? KeywordPreviewState.Found)?.phones
                        // Only the phone of each selected contact is sent, in the order the
                        // selection holds.
                        TargetMode.MANUAL -> selectedContacts.map { it.phone }
                    }
                    viewModel.createCampaign(
                        name = viewModel.formName.trim(),
                        templateText = viewModel.formTemplate.trim(),
                        gatewayId = gatewayId,
                        dailyLimit = viewModel.formDailyLimit.roundToInt(),
                        sendFromHour = fromHourInt ?: 9,
                        sendToHour = toHourInt ?: 20,
                        replyPrompt = viewModel.formReplyPrompt.trim().takeIf { it.isNotBlank() },
                        replyWindowHours = viewModel.formReplyWindowHoursStr.toIntOrNull() ?: 72,
                        phones = phones,
                        onCreated = { campaignId, totalCount ->
                            clickInProgress = false
                            // Show the start confirmation
                            // dialog, passing the data into compose state
                            pendingCampaignId = campaignId
                            pendingTotalCount = totalCount
                            showConfirmDialog = true
                        }
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !clickInProgress
                    && viewModel.formName.isNotBlank()
                    && viewModel.formTemplate.isNotBlank()
                    && !isCreating
                    && hoursValid
                    && replyWindowValid
                    && targetValid
            ) {
                // The button reuses the screen title string as its label.
                Text(stringResource(R.string.campaign_create_title))
            }

            // The bottom spacer leaves room under the button when the column is scrolled to its
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
