/*
 * Emits two AssistChips with no wrapping layout, so the caller's container decides how they are
 * placed. Each chip only forwards its tap to a callback, and the labels are worked out from the
 * arguments on every composition.
 */
package com.drarevo.app.ui.chat

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drarevo.app.R

/**
 * Two chips under the chat header: the AI mode (a tap cycles it) and the translation language (a
 * tap opens the language sheet).
 */
@Composable
fun AiStatusIndicator(
    aiMode: String,
    isAiActive: Boolean,
    conversationLanguage: String?,
    isAutoTranslate: Boolean,
    onAiClick: () -> Unit,
    onLanguageClick: () -> Unit
) {
    // FORCE_ON and OFF ignore isAiActive. Only DEFAULT uses it to choose between the on and paused
    // labels, and any other mode string falls back to the generic auto label.
    val aiLabel = when (aiMode) {
        "FORCE_ON" -> R.string.ai_status_always_on
        "OFF" -> R.string.ai_status_paused
        "DEFAULT" -> if (isAiActive) R.string.ai_status_auto_on else R.string.ai_status_auto_paused
        else -> R.string.ai_status_auto
    }
    AssistChip(onClick = onAiClick, label = { Text(stringResource(aiLabel)) })
    AssistChip(
        onClick = onLanguageClick,
        label = {
            Text(
                if (isAutoTranslate && conversationLanguage != null) {
                    // The code is shown uppercased after the label and a colon, so "en" appears as
                    // "EN". Translation reads as off whenever auto-translate is off or no language
                    // is set.
                    stringResource(R.string.ai_status_translation) + ": " + conversationLanguage.uppercase()
                } else {
                    stringResource(R.string.chat_settings_translation_off)
                }
            )
        }
    )
}
