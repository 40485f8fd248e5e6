/*
 * Renders the keyword-targeting block of the campaign form as an extension of
 * AnimatedVisibilityScope, so it can only be called inside AnimatedVisibility content. The text
 * and the preview state are read and written through property references on the view-model
 * arguments. The search goes through viewModel.previewKeywords with the gateway id from prefs.
 * Control runs from a field edit to a button tap, then Loading, then a callback that may set the
 * result.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.PrefsManager

// Keyword targeting: search field plus a preview of how many matches the keyword has.
@Composable
internal fun AnimatedVisibilityScope.KeywordContent(
    keywordTextDelegate: CampaignViewModel,
    keywordPreviewDelegate: CampaignViewModel,
    viewModel: CampaignViewModel,
    prefs: PrefsManager,
) {
    // Both values live in the view model's form, so typed text and the last preview outlast
    // this content leaving and re-entering composition.
    var keywordText by keywordTextDelegate::formKeywordText
    // Through Kotlin's delegation on property references, every read or assignment of these locals
    // goes straight to the view model property, and no copy is held here.
    var keywordPreview by keywordPreviewDelegate::formKeywordPreview
    // searched captures the text at tap time, and the callback compares it with keywordText as
    // read when the reply arrives. Example: search "shoe", then type "shoes" before the reply, and
    // the reply is dropped while the preview stays Idle. Typing back to "shoe" before the reply
    // makes the texts equal again, so that reply is then shown.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any edit resets the preview to Idle, and a result arriving after an edit is dropped, so a
        // count is only shown for the text that was searched. The button is disabled while Loading
        // so searches cannot overlap. The query is trimmed, and a count of zero or less shows NotFound.
        OutlinedTextField(
            value = keywordText,
            onValueChange = { keywordText = it; keywordPreview = KeywordPreviewState.Idle },
            placeholder = { Text(stringResource(R.string.campaign_target_keyword_hint)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            trailingIcon = {
                TextButton(
                    enabled = keywordPreview != KeywordPreviewState.Loading,
                    onClick = {
                        keywordPreview = KeywordPreviewState.Loading
                        val searched = keywordText
                        viewModel.previewKeywords(prefs.selectedGatewayId ?: "", searched.trim()) { state ->
                            if (keywordText == searched) keywordPreview = state
                        }
                    }
                ) { Text(stringResource(R.string.campaign_target_keyword_search_btn)) }
            },
        )
        // Idle renders nothing, so only the field shows until a search runs.
        when (val p = keywordPreview) {
            is KeywordPreviewState.Idle -> {}
            is KeywordPreviewState.Loading -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 16dp spinner with a 2dp stroke stays small beside the bodySmall label.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                // The label uses the same bodySmall style as the Found and NotFound lines, so the
                // preview line keeps one text size as its state changes.
                Text(
                    stringResource(R.string.campaign_target_keyword_searching),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is KeywordPreviewState.Found -> Text(
                stringResource(R.string.campaign_target_keyword_found, p.count),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            is KeywordPreviewState.NotFound -> Text(
                stringResource(R.string.campaign_target_keyword_none),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
