/*
 * Draws the reply-agent part of the new-campaign form in one of two states, chosen by expanded.
 * Every value shown is passed in, and each edit is written straight back to a property on
 * CampaignViewModel, which supplies the new value on the next composition. Tapping the collapsed
 * block sets formAgentSectionExpanded to true, and nothing in this composable sets it back to
 * false.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drarevo.app.R

/** Reply agent of a new campaign: collapsed it is a title row that expands on tap; expanded it edits the prompt and the reply window. */
@Composable
internal fun AgentSection(viewModel: CampaignViewModel, expanded: Boolean, prompt: String, windowHoursStr: String) {
    // The expanded state has no title row and no collapse control, so once open the section stays
    // open for as long as the caller keeps passing expanded as true.
    if (expanded) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The prompt is stored exactly as typed, with no trimming and no length limit.
            // minLines = 2 only sets the starting height of the field.
            OutlinedTextField(value = prompt, onValueChange = { viewModel.formReplyPrompt = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.campaign_reply_prompt_label)) }, minLines = 2, supportingText = { Text(stringResource(R.string.campaign_reply_prompt_hint)) })
            // An edit is kept only if it is empty or all digits. For example "24" is stored, while
            // "2a" or "-1" is ignored and the field keeps its old text. The number keyboard is
            // only a hint, so this check is what keeps other characters out. Empty stays allowed
            // so the user can clear the field, which means the view model can receive "".
            OutlinedTextField(value = windowHoursStr, onValueChange = { if (it.isEmpty() || it.all { c -> c.isDigit() }) viewModel.formReplyWindowHoursStr = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.campaign_reply_window_label)) }, supportingText = { Text(stringResource(R.string.campaign_reply_window_hint)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        }
    } else {
        // clickable comes before padding, so the padded area also responds to the tap that expands
        // the section.
        Column(modifier = Modifier.fillMaxWidth().clickable { viewModel.formAgentSectionExpanded = true }.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.campaign_reply_agent_section), style = MaterialTheme.typography.bodyMedium)
                // The chevron is decorative, so its content description is null and the title text
                // carries the meaning for accessibility.
                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The subtitle sits under the title row inside the same clickable column, so tapping
            // it also expands the section.
            Text(stringResource(R.string.campaign_reply_agent_subtitle), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
