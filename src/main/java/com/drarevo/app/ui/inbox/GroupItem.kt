/*
 * Draws one row of the Groups tab from a GroupWithConversation, laid out like a conversation row
 * but with no menu or last-message line; the whole row forwards taps to onClick.
 */
package com.drarevo.app.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.ui.components.ContactAvatar

/** One group row: avatar, name, member count and, when on, the monitoring label. */
@Composable
fun GroupItem(group: GroupWithConversation, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Always drawn with group styling, whatever the entry holds.
        ContactAvatar(group.avatarUrl, group.name, isGroup = true)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(group.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // participantCount fills the argument of the members string resource, so its wording
            // lives in resources.
            Text(stringResource(R.string.inbox_members, group.participantCount), style = MaterialTheme.typography.bodySmall)
        }
        // When monitoringEnabled is false, nothing is drawn in its place at the row's end.
        if (group.monitoringEnabled) {
            Text(stringResource(R.string.inbox_monitoring), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
