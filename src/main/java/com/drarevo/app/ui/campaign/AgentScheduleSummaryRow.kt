/*
 * Renders a one-line, tappable summary of when the agent listens, plus an edit icon. The schedule
 * is first normalised through effective(). The row then shows either the window's start and end or
 * the always-on text. Both the row and the icon call the same onEdit.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.drarevo.app.R
import com.drarevo.app.schedule.AgentSchedule
import com.drarevo.app.schedule.AgentScheduleMode

/** One line on when the agent listens (an invalid window reads as always on), with an edit action. */
@Composable
fun AgentScheduleSummaryRow(schedule: AgentSchedule, onEdit: () -> Unit, modifier: Modifier = Modifier) {
    // Everything below reads s, not schedule, so the mode and both bounds shown are the normalised
    // values, never the raw ones.
    val s = schedule.effective()
    // fillMaxWidth with SpaceBetween pushes the icon to the far end, and the clickable makes the
    // whole width a tap target for onEdit.
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onEdit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight gives the text all the width the icon leaves, so a long localised summary
        // wraps instead of pushing the icon off the row.
        Text(
            if (s.mode == AgentScheduleMode.WINDOW) stringResource(R.string.agent_schedule_summary_window, formatMinuteOfDay(s.startMin), formatMinuteOfDay(s.endMin))
            else stringResource(R.string.agent_schedule_summary_always),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // The icon repeats the row's click target, and the schedule title serves as its
        // accessibility label.
        IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.agent_schedule_title)) }
    }
}
