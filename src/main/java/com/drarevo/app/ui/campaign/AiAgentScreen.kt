/*
 * Edits the AI agent's system prompt in a local text buffer and saves it through MainViewModel,
 * alongside catalog reply settings, a schedule summary and a button that opens onboarding. The
 * screen reads the prompt, default flag, saving flag, schedule and catalog mode as collected
 * StateFlows, so it recomposes whenever the view model updates them. On first composition it asks
 * the view model to load the prompt and settings, then copies the loaded prompt into the buffer.
 * Save and reset both go through savePrompt, and a separate flow of save confirmations drives a
 * toast.
 */
package com.drarevo.app.ui.campaign

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevo.app.R
import com.drarevo.app.ui.MainViewModel

/**
 * ExperimentalLayoutApi is opted into for WindowInsets.isImeVisible, and ExperimentalMaterial3Api
 * for TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AiAgentScreen(
    viewModel: MainViewModel,
    onOpenOnboarding: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val systemPrompt by viewModel.systemPrompt.collectAsState()
    val isDefaultPrompt by viewModel.isDefaultPrompt.collectAsState()
    val promptSaving by viewModel.promptSaving.collectAsState()
    val isWizardCrm = true

    // The buffer is remembered without a key, so it is seeded only once from the prompt value at
    // first composition, which is often still null and then gives an empty string. Later prompt
    // changes reach the buffer only through the effect below.
    var text by remember { mutableStateOf(systemPrompt ?: "") }
    var showResetDialog by remember { mutableStateOf(false) }
    val agentSchedule by viewModel.agentSchedule.collectAsState()
    var showScheduleDialog by remember { mutableStateOf(false) }
    val imeVisible = WindowInsets.isImeVisible
    // This keeps the State object instead of delegating with by, so the catalog content reads the
    // current value itself when it recomposes.
    val catalogReplyMode = viewModel.catalogReplyMode.collectAsState()

    // Keyed on Unit, so loading runs once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadPrompt()
        if (isWizardCrm) viewModel.loadSettings()
    }
    // This reruns each time the prompt flow emits and copies the value only while the buffer is
    // empty, so typed text is never overwritten. For example, the first value is null and the
    // buffer is empty; when the flow then emits "Hi", the buffer becomes "Hi". If a new value
    // arrives while the field has been cleared, such as after a reset, that value fills the field.
    LaunchedEffect(systemPrompt) {
        if (systemPrompt != null && text.isEmpty()) text = systemPrompt!!
    }

    // Show toast on save confirmation
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen stays composed and shows one toast per
        // emission. Leaving the screen cancels the effect and stops collection.
        viewModel.promptSaveSuccess.collect {
            Toast.makeText(ctx, ctx.getString(R.string.prompt_save_success), Toast.LENGTH_SHORT).show()
        }
    }

    // The dialog owns its own editing; this screen only tracks whether it is open.
    if (showScheduleDialog) {
        AgentScheduleDialog(viewModel = viewModel, onDismiss = { showScheduleDialog = false })
    }

    if (showResetDialog) {
        // Confirming clears the local buffer first and then saves an empty string, so the field is
        // already empty when the next prompt value arrives.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text(stringResource(R.string.prompt_sheet_reset_dialog_title)) },
            text  = { Text(stringResource(R.string.prompt_sheet_reset_dialog_message)) },
            confirmButton = {
                TextButton(onClick = {
                    text = ""
                    viewModel.savePrompt("")
                    showResetDialog = false
                }) { Text(stringResource(R.string.prompt_sheet_reset_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) {
                    Text(stringResource(R.string.prompt_sheet_cancel))
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.prompt_sheet_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    TextButton(
                        onClick = { showResetDialog = true },
                        enabled = !promptSaving,
                    ) { Text(stringResource(R.string.prompt_sheet_reset)) }
                    TextButton(
                        onClick = {
                            if (text.trim().isNotEmpty()) {
                                // A whitespace-only buffer such as "   " trims to empty and is
                                // never sent. Other text is saved untrimmed, exactly as typed.
                                viewModel.savePrompt(text)
                            }
                        },
                        enabled = !promptSaving && text.trim().isNotEmpty(),
                    ) {
                        // While a save is running, a spinner replaces the label, and both top-bar
                        // buttons are disabled so a second save or a reset cannot start.
                        if (promptSaving) {
                            CircularProgressIndicator(
                                modifier    = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(stringResource(R.string.prompt_sheet_save))
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start,
        ) {
            if (!isWizardCrm && isDefaultPrompt) {
                Text(
                    text = stringResource(R.string.prompt_sheet_default_notice),
                    color    = Color.Gray,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // ── Catalog reply section (hidden when keyboard is open) ──────────────────
            if (isWizardCrm && !imeVisible) {
                // Dropping this card while the keyboard is up leaves more of the IME-padded
                // column's height to the weighted text field.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    shape  = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    ),
                ) {
                    AiAgentCatalogPolicyContent(viewModel = viewModel, catalogReplyMode = catalogReplyMode)
                }
            }

            if (isWizardCrm) {
                // The summary row appears only after the view model has produced a schedule. Until
                // then nothing is drawn here.
                agentSchedule?.let { schedule ->
                    AgentScheduleSummaryRow(
                        schedule = schedule,
                        onEdit   = { showScheduleDialog = true },
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }
            }

            OutlinedButton(
                onClick  = onOpenOnboarding,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape    = RoundedCornerShape(10.dp),
            ) {
                Text(stringResource(R.string.campaign_open_new_agent))
            }

            Spacer(Modifier.height(8.dp))

            // Any edit that would push the length past 32,000 is rejected whole, not cut down. For
            // example, pasting 20 characters at 31,990 would reach 32,010, so the text stays as it
            // was. The counter turns orange from 31,001 characters upward. weight(1f) gives the
            // field all the column height left after the views above it.
            OutlinedTextField(
                value         = text,
                onValueChange = { if (it.length <= 32_000) text = it },
                modifier      = Modifier.fillMaxWidth().weight(1f),
                placeholder   = { Text(stringResource(R.string.prompt_sheet_placeholder)) },
                supportingText = {
                    Text(
                        text  = "${text.length} / 32,000",
                        color = if (text.length > 31_000) Color(0xFFFF6B35) else Color.Gray,
                    )
                },
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}
