/*
 * Draws a recipient chooser with three radio rows (all, keyword filter, manual selection) and
 * shows extra controls under the keyword and manual rows only while that mode is chosen. The
 * chosen mode is the formTargetMode field on the view model passed as targetModeDelegate. Every
 * row click and radio button writes it through setTargetMode, and every selected check and
 * visibility test reads it through currentTargetMode. The class keeps no state of its own: it only
 * passes its constructor values down to KeywordContent and ManualContent.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.ContactPreviewDto

/** Recipients: All, Filter (keyword), or manual selection. Reads/writes the target mode. */
internal class CampaignCreateTargetSection(
    private val targetModeDelegate: CampaignViewModel,
    private val keywordTextDelegate: CampaignViewModel,
    private val keywordPreviewDelegate: CampaignViewModel,
    private val viewModel: CampaignViewModel,
    private val prefs: PrefsManager,
    private val selectedContacts: List<ContactPreviewDto>,
    private val onOpenContactPicker: (List<ContactPreviewDto>) -> Unit,
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called from inside a Column; it
     * still lays out its own padded inner Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.campaign_target_title),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(4.dp))

            // The whole row is clickable, so tapping the label also picks the mode. Because
            // clickable comes before padding, the 6.dp vertical padding is part of the tap area.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { setTargetMode(targetModeDelegate, TargetMode.ALL) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button's onClick does the same write as the row, so tapping the circle or
                // the label gives the same result. Picking the mode that is already chosen just
                // writes the same value again.
                RadioButton(selected = currentTargetMode(targetModeDelegate) == TargetMode.ALL, onClick = { setTargetMode(targetModeDelegate, TargetMode.ALL) })
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.campaign_target_all), style = MaterialTheme.typography.bodyMedium)
            }

            Row(
                modifier = Modifier.fillMaxWidth().clickable { setTargetMode(targetModeDelegate, TargetMode.KEYWORD) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = currentTargetMode(targetModeDelegate) == TargetMode.KEYWORD, onClick = { setTargetMode(targetModeDelegate, TargetMode.KEYWORD) })
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.campaign_target_keyword_label), style = MaterialTheme.typography.bodyMedium)
            }

            // KeywordContent is composed only while the mode is KEYWORD. Switching to another mode
            // animates it out and then removes it from composition.
            AnimatedVisibility(visible = currentTargetMode(targetModeDelegate) == TargetMode.KEYWORD) {
                KeywordContent(keywordTextDelegate, keywordPreviewDelegate, viewModel, prefs)
            }

            Row(
                modifier = Modifier.fillMaxWidth().clickable { setTargetMode(targetModeDelegate, TargetMode.MANUAL) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = currentTargetMode(targetModeDelegate) == TargetMode.MANUAL, onClick = { setTargetMode(targetModeDelegate, TargetMode.MANUAL) })
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.campaign_target_manual), style = MaterialTheme.typography.bodyMedium)
            }

            // Same pattern for manual selection. selectedContacts is passed on unchanged, along
            // with the callback that opens the contact picker.
            AnimatedVisibility(visible = currentTargetMode(targetModeDelegate) == TargetMode.MANUAL) {
                ManualContent(viewModel, selectedContacts, onOpenContactPicker)
            }
        }
    }
}

/**
 * Plain field assignment with no checks, so the last write wins.
 */
private fun setTargetMode(viewModel: CampaignViewModel, mode: TargetMode) { viewModel.formTargetMode = mode }

/**
 * This read runs five times per composition: once for each of the three radio buttons and once for
 * each of the two AnimatedVisibility blocks.
 */
private fun currentTargetMode(viewModel: CampaignViewModel): TargetMode = viewModel.formTargetMode
