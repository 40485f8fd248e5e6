/*
 * Shows a right-aligned "length / 32000" counter that updates whenever the text state changes.
 */
package com.drarevo.app.ui.campaign

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun AiAgentCharacterCount(text: MutableState<String>) {
    // Length counts UTF-16 code units, so one emoji adds two; 32000 is only displayed here.
    Text(
        "${text.value.length} / 32000",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.End
    )
}
