/*
 * Draws a pending scheduled message as a rounded card with a clock icon, its text, its send time
 * and a cancel button. The cancel button only raises a local confirmation flag. The AlertDialog
 * composed after the card reads that flag, and only its confirm button calls onAction. Every other
 * way of leaving the dialog just lowers the flag.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.api.ScheduledMessageResponse
import com.drarevo.app.util.DateUtils

/** A message waiting to be sent, with its local send time; cancelling it asks first. */
@Composable
fun ScheduledMessageBubble(scheduled: ScheduledMessageResponse, onAction: () -> Unit) {
    // Remembered per bubble, so each scheduled message keeps its own confirmation state, and it
    // falls back to false when the bubble leaves composition.
    val confirmCancel = remember { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Schedule, contentDescription = null, modifier = Modifier.size(18.dp))
            Column(Modifier.weight(1f)) {
                Text(scheduled.text)
                // If sendAt does not parse as ISO 8601, the raw string is shown, so a malformed
                // value still appears instead of an empty line.
                Text(
                    DateUtils.parseIso8601(scheduled.sendAt)?.let { DateUtils.formatFullDateTime(it) } ?: scheduled.sendAt,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            TextButton(onClick = { confirmCancel.value = true }) { Text(stringResource(R.string.schedule_cancel)) }
        }
    }
    if (confirmCancel.value) {
        // Confirm lowers the flag first and then calls onAction; tapping outside or the dismiss
        // button only lowers it.
        AlertDialog(
            onDismissRequest = { confirmCancel.value = false },
            title = { Text(stringResource(R.string.schedule_cancel_title)) },
            confirmButton = {
                TextButton(onClick = { confirmCancel.value = false; onAction() }) { Text(stringResource(R.string.schedule_cancel_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmCancel.value = false }) { Text(stringResource(R.string.schedule_cancel_dismiss)) }
            }
        )
    }
}
