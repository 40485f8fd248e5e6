/*
 * Two helpers convert between minutes since midnight and the "HH:mm" text the fields hold: for
 * example, 545 formats as "09:05" and "21:30" parses to 1290. The dialog keeps the mode and both
 * bounds as text and parses them again on each recomposition. The parse results both mark fields
 * as errors and enable Save. Saving always records the phone's current time zone id. In window
 * mode, Save first swaps the editor for a confirmation dialog, and only its OK runs save.
 */
package com.drarevo.app.ui.campaign

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.schedule.AgentSchedule
import com.drarevo.app.schedule.AgentScheduleMode
import com.drarevo.app.ui.MainViewModel
import java.time.ZoneId

/** "HH:mm" of minutes since midnight. */
internal fun formatMinuteOfDay(min: Int): String = "%02d:%02d".format(min / 60, min % 60)

/** Minutes since midnight of "H:mm" / "HH:mm", or null when it is no time of day. */
internal fun parseMinuteOfDay(text: String): Int? {
    // matchEntire needs the whole trimmed text to match: "9:05" is accepted, but "9:5" and "09:05
    // pm" are not.
    val m = Regex("""(\d{1,2}):(\d{2})""").matchEntire(text.trim()) ?: return null
    val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
    // The regex lets "24:00" or "7:75" through; the range check turns them into null.
    return if (h in 0..23 && min in 0..59) h * 60 + min else null
}

/**
 * Edits the agent's listening schedule: always on, or a window in the phone's time zone (which may
 * run overnight). Equal bounds are refused; a window is saved only after the rest-time confirmation.
 */
@Composable
fun AgentScheduleDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Read once when the dialog opens, so later changes to agentSchedule do not reset the fields.
    // With no schedule, AgentSchedule's defaults fill them.
    val current = remember { viewModel.agentSchedule.value ?: AgentSchedule() }
    var mode by remember { mutableStateOf(current.mode) }
    var startText by remember { mutableStateOf(formatMinuteOfDay(current.startMin)) }
    var endText by remember { mutableStateOf(formatMinuteOfDay(current.endMin)) }
    var confirming by remember { mutableStateOf(false) }
    val startMin = parseMinuteOfDay(startText)
    val endMin = parseMinuteOfDay(endText)
    // A bound that does not parse falls back to the stored one. Window mode cannot reach save with
    // a null bound, since Save is disabled then, so the fallback only matters for always mode.
    val save = {
        viewModel.saveAgentSchedule(
            AgentSchedule(mode, startMin ?: current.startMin, endMin ?: current.endMin, ZoneId.systemDefault().id)
        )
        Toast.makeText(context, context.getString(R.string.agent_schedule_saved), Toast.LENGTH_SHORT).show()
        onDismiss()
    }

    // The remembered fields sit above this branch, so Cancel returns to the editor with the typed
    // times intact.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.agent_schedule_confirm_title)) },
            text = { Text(stringResource(R.string.agent_schedule_confirm_message)) },
            confirmButton = { TextButton(onClick = save) { Text(stringResource(R.string.agent_schedule_confirm_ok)) } },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.cancel)) } },
        )
        // The editor dialog is not composed while the confirmation is up.
        return
    }

    // Save is enabled in always mode, or in window mode when both times parse and differ.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.agent_schedule_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both the radio button and its whole row set the mode.
                for ((m, label) in listOf(AgentScheduleMode.ALWAYS to R.string.agent_schedule_mode_always, AgentScheduleMode.WINDOW to R.string.agent_schedule_mode_window)) {
                    Row(modifier = Modifier.fillMaxWidth().clickable { mode = m }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = mode == m, onClick = { mode = m })
                        Text(stringResource(label))
                    }
                }
                // The time fields exist only in window mode; switching to always keeps their text
                // for a later switch back.
                if (mode == AgentScheduleMode.WINDOW) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedTextField(value = startText, onValueChange = { startText = it }, label = { Text(stringResource(R.string.agent_schedule_from)) }, singleLine = true, modifier = Modifier.width(120.dp), isError = startMin == null)
                        OutlinedTextField(value = endText, onValueChange = { endText = it }, label = { Text(stringResource(R.string.agent_schedule_to)) }, singleLine = true, modifier = Modifier.width(120.dp), isError = endMin == null)
                    }
                    Text(stringResource(R.string.agent_schedule_phone_time), style = MaterialTheme.typography.bodySmall)
                    // Checked before the overnight case: 22:00 to 22:00 is refused, while an
                    // unparsed start skips both notes.
                    if (startMin != null && startMin == endMin) {
                        Text(stringResource(R.string.agent_schedule_invalid_equal), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    } else if (startMin != null && endMin != null && startMin > endMin) {
                        // A start later than the end means an overnight window, e.g. 22:00 (1320)
                        // to 07:00 (420).
                        Text(stringResource(R.string.agent_schedule_overnight_hint), style = MaterialTheme.typography.bodySmall)
                    }
                    Text(stringResource(R.string.agent_schedule_rest_warning), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (mode == AgentScheduleMode.WINDOW) confirming = true else save() },
                enabled = mode == AgentScheduleMode.ALWAYS || (startMin != null && endMin != null && startMin != endMin),
            ) { Text(stringResource(R.string.agent_schedule_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
