/*
 * A Compose screen for editing an existing campaign. It asks the view model to load that campaign
 * into its form fields, shows those fields as inputs, and on save calls `updateCampaign` followed
 * by `onSaved`. All form state lives in the view model, which the screen reads and writes
 * directly; the only local state is a flag that blocks repeated saves. The `isCreating` flow
 * drives the full-screen spinner, the button spinner and the release of that flag, and `error`
 * drives a toast. Hour and reply-window checks are recomputed on every recomposition and gate the
 * save button.
 */
package com.drarevo.app.ui.campaign

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampaignEditScreen(
    viewModel: CampaignViewModel,
    campaignId: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val isCreating by viewModel.isCreating.collectAsState()
    val error by viewModel.error.collectAsState()
    val context = LocalContext.current
    // Keyed on `campaignId`, so the form is reloaded only when a different campaign id is passed
    // in, not on every recomposition.
    LaunchedEffect(campaignId) { viewModel.loadCampaignForEdit(campaignId) }
    // `clearError` runs after the toast is shown, so the key returns to null. The same message
    // arriving again later is then a new key change and shows another toast.
    LaunchedEffect(error) {
        error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.clearError() }
    }
    // Guards against repeated save clicks until the current save has finished
    var saveInProgress by remember { mutableStateOf(false) }
    // The flag is released here rather than in the save callback. It clears whenever `isCreating`
    // is false, so a save that ends without calling `onSaved` still re-enables the button.
    LaunchedEffect(isCreating) {
        if (!isCreating) saveInProgress = false
    }
    // `toIntOrNull` yields null for empty or non-numeric text, which makes `hoursValid` false
    // below.
    val fromHour = viewModel.formSendFromHourStr.toIntOrNull()
    val toHour = viewModel.formSendToHourStr.toIntOrNull()
    // The start hour must be strictly before the end hour, both in 0..23. For example, "9"/"20"
    // passes, "20"/"9" fails, "10"/"10" fails and "24" fails.
    val hoursValid = fromHour != null && toHour != null &&
            fromHour in 0..23 && toHour in 0..23 && fromHour < toHour
    // A blank prompt skips the window check entirely. Otherwise the window must parse to 1..168,
    // so "48" passes but "0", "" or "200" fails.
    val promptValid = viewModel.formReplyPrompt.isBlank() || viewModel.formReplyWindowHoursStr.toIntOrNull()?.let { it in 1..168 } == true
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.campaign_edit_title)) }, navigationIcon = { IconButton(onClick = onBack) { Text("←") } }) }
    ) { padding ->
        if (isCreating && viewModel.formName.isBlank()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).imePadding().padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(4.dp))
                // Input longer than 100 characters is rejected whole. A paste that would exceed
                // the limit leaves the field unchanged rather than truncating it.
                OutlinedTextField(value = viewModel.formName, onValueChange = { if (it.length <= 100) viewModel.formName = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.campaign_name_label)) }, singleLine = true)
                // The hint receives two placeholder tokens plus the current length and the 4096
                // cap, so it can show a running character count.
                OutlinedTextField(value = viewModel.formTemplate, onValueChange = { if (it.length <= 4096) viewModel.formTemplate = it }, modifier = Modifier.fillMaxWidth().height(160.dp), label = { Text(stringResource(R.string.campaign_template_label)) }, supportingText = { Text(stringResource(R.string.campaign_template_hint, "{к.id}", "{messages}", viewModel.formTemplate.length, 4096)) })
                Column(verticalArrangement = Arrangement.Top) {
                    // The slider holds a float, so the label shows it rounded to a whole number.
                    Text(stringResource(R.string.campaign_daily_limit, viewModel.formDailyLimit.roundToInt()), style = MaterialTheme.typography.bodyMedium)
                    // 28 steps give 30 stops 290/29 = 10 apart (10, 20, …, 300), as in the create
                    // screen.
                    Slider(value = viewModel.formDailyLimit, onValueChange = { viewModel.formDailyLimit = it }, modifier = Modifier.fillMaxWidth(), valueRange = 10f..300f, steps = 28)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When a field does not parse, the label falls back to 9 and 20. The save
                    // button still stays disabled because `hoursValid` uses the unparsed values.
                    Text(stringResource(R.string.campaign_working_hours, fromHour ?: 9, toHour ?: 20), style = MaterialTheme.typography.bodyMedium)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // Only empty text or up to two digits is accepted. For example, "7a" is
                        // rejected, while "99" is accepted here but then fails `hoursValid`.
                        OutlinedTextField(value = viewModel.formSendFromHourStr, onValueChange = { s -> if (s.length <= 2 && (s.isEmpty() || s.all { it.isDigit() })) viewModel.formSendFromHourStr = s }, modifier = Modifier.weight(1f), label = { Text(stringResource(R.string.campaign_from_hour)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        OutlinedTextField(value = viewModel.formSendToHourStr, onValueChange = { s -> if (s.length <= 2 && (s.isEmpty() || s.all { it.isDigit() })) viewModel.formSendToHourStr = s }, modifier = Modifier.weight(1f), label = { Text(stringResource(R.string.campaign_to_hour)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    }
                }
                // There are three shades: strongest while the agent section is expanded, lighter
                // when it is collapsed but a prompt is set, and a neutral surface tint when no
                // prompt is set.
                val cardColors = if (viewModel.formAgentSectionExpanded) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)) else if (viewModel.formReplyPrompt.isNotBlank()) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.15f)) else CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = cardColors) {
                    // Branch order matters: expanded wins over the summary. Nothing on this screen
                    // sets `formAgentSectionExpanded` back to false, so once opened the section
                    // stays open.
                    when {
                        viewModel.formAgentSectionExpanded -> Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedTextField(value = viewModel.formReplyPrompt, onValueChange = { viewModel.formReplyPrompt = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.campaign_reply_prompt_label)) }, minLines = 2, supportingText = { Text(stringResource(R.string.campaign_reply_prompt_hint)) })
                            // Only digits are accepted but length is not limited. A value too
                            // large for `Int` parses to null and makes `promptValid` false.
                            OutlinedTextField(value = viewModel.formReplyWindowHoursStr, onValueChange = { if (it.isEmpty() || it.all { c -> c.isDigit() }) viewModel.formReplyWindowHoursStr = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.campaign_reply_window_label)) }, supportingText = { Text(stringResource(R.string.campaign_reply_window_hint)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        }
                        // The collapsed summary shows the prompt with its window, falling back to
                        // 24 when the window text does not parse.
                        viewModel.formReplyPrompt.isNotBlank() -> Column(modifier = Modifier.fillMaxWidth().clickable { viewModel.formAgentSectionExpanded = true }.padding(14.dp)) { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text(stringResource(R.string.campaign_reply_agent_section), style = MaterialTheme.typography.bodyMedium); Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }; Text(stringResource(R.string.campaign_reply_prompt_value, viewModel.formReplyPrompt, viewModel.formReplyWindowHoursStr.toIntOrNull() ?: 24), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        else -> Row(modifier = Modifier.fillMaxWidth().clickable { viewModel.formAgentSectionExpanded = true }.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text(stringResource(R.string.campaign_reply_agent_section), style = MaterialTheme.typography.bodyMedium); Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The flag is set before `updateCampaign` is called, so a second tap in the same
                // frame returns early even before `enabled` recomposes.
                Button(
                    onClick = {
                        if (saveInProgress) return@Button
                        saveInProgress = true
                        viewModel.updateCampaign(campaignId) { onSaved() }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !saveInProgress && !viewModel.formName.isBlank() && !viewModel.formTemplate.isBlank() && !isCreating && hoursValid && promptValid
                ) {
                    // While `isCreating` is true the label is replaced by a small spinner in the
                    // button's content colour.
                    if (isCreating) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    else Text(stringResource(R.string.campaign_save).uppercase())
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
