/*
 * Fills a button's row with a history-translation status: while translation runs, an 18dp spinner
 * with a 2dp stroke comes before the label, and the label switches from the translate-history text
 * to the translating text.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drarevo.app.R

@Composable
internal fun RowScope.TranslatingHistoryButtonContent(isTranslatingHistory: Boolean) {
    if (isTranslatingHistory) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    }
    // The 8dp spacer is drawn in both states, so the idle label still starts 8dp from the row's
    // start.
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = if (isTranslatingHistory) {
            stringResource(R.string.chat_settings_translating)
        } else {
            stringResource(R.string.chat_settings_translate_history)
        }
    )
}
