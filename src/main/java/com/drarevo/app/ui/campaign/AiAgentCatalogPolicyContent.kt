/*
 * Shows a card where the user views and toggles the catalog reply mode. The caller passes the
 * current mode in as a string State, and this card reads it on each recomposition. Changes go to
 * the view model rather than to local state, so the card stays in step with whatever the view
 * model publishes.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevo.app.R
import com.drarevo.app.ui.MainViewModel

@Composable
fun AiAgentCatalogPolicyContent(viewModel: MainViewModel, catalogReplyMode: State<String>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            text = stringResource(R.string.catalog_policy_title),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight(1f) gives this column all the width the switch leaves, so long
            // descriptions wrap instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                // The title and the description both test for the exact string "AUTO_SEND_FOUND".
                // Any other value, such as "REVIEW_ALL", an empty string or an unknown mode, shows
                // the review-all texts.
                Text(
                    text = if (catalogReplyMode.value == "AUTO_SEND_FOUND") stringResource(R.string.catalog_policy_auto_send_title) else stringResource(R.string.catalog_policy_review_all_title),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = if (catalogReplyMode.value == "AUTO_SEND_FOUND") stringResource(R.string.catalog_policy_auto_send_desc) else stringResource(R.string.catalog_policy_review_all_desc),
                    color = Color.Gray,
                    fontSize = 11.sp
                )
            }
            // The switch holds no state of its own, because checked is derived only from
            // catalogReplyMode. It therefore flips only after setCatalogReplyMode's change reaches
            // that State. Turning it on sends "AUTO_SEND_FOUND", and turning it off sends
            // "REVIEW_ALL".
            Switch(
                checked = catalogReplyMode.value == "AUTO_SEND_FOUND",
                onCheckedChange = {
                    viewModel.setCatalogReplyMode(if (it) "AUTO_SEND_FOUND" else "REVIEW_ALL")
                }
            )
        }
    }
}
