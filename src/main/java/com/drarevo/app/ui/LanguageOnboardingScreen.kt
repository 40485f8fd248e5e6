/*
 * Collects the owner's language and the translation switch from LanguageOnboardingViewModel state
 * and writes every change straight back to it. Only the search query is kept locally; it narrows
 * the LANGUAGES list by label or code, and the radio mark follows ownerLanguage. The Continue
 * button ends the flow through completeOnboarding.
 */
package com.drarevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevo.app.R
import com.drarevo.app.ui.onboarding.LanguageOnboardingViewModel
import com.drarevo.app.util.LANGUAGES

/**
 * The owner's language (searchable list of LANGUAGES) and the translation switch; Continue sends
 * both through LanguageOnboardingViewModel.completeOnboarding and then calls onDone.
 */
@Composable
fun LanguageOnboardingScreen(
    onDone: () -> Unit,
    isLite: Boolean,
) {
    val viewModel: LanguageOnboardingViewModel = viewModel()
    val ownerLanguage by viewModel.ownerLanguage.collectAsState()
    val translationEnabled by viewModel.translationEnabled.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // query uses plain remember, so it resets when the activity is recreated.
    var query by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.onboarding_language_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.onboarding_language_description), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.onboarding_search_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Matches the label (English and native names) or the code.
        val shown = LANGUAGES.filter { (code, label) -> label.contains(query.trim(), ignoreCase = true) || code.equals(query.trim(), ignoreCase = true) }
        // A blank query keeps every language, since any label contains the empty string. 'de'
        // keeps the entry with code de plus every label containing 'de'.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Language codes are the item keys, so they must be unique in LANGUAGES.
            items(shown, key = { it.first }) { (code, label) ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .selectable(selected = code == ownerLanguage, onClick = { viewModel.setLanguage(code) })
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves clicks to the row's selectable modifier, so the whole
                    // row is one target. If ownerLanguage is filtered out, no row is marked.
                    RadioButton(selected = code == ownerLanguage, onClick = null)
                    Text(label, modifier = Modifier.padding(start = 12.dp))
                }
            }
        }
        Text(stringResource(R.string.onboarding_translation_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.onboarding_translation_description), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.onboarding_translation_switch), modifier = Modifier.weight(1f))
            // The switch reflects translationEnabled and writes each toggle straight to
            // setTranslationEnabled.
            Switch(checked = translationEnabled, onCheckedChange = viewModel::setTranslationEnabled)
        }
        // Disabled while isLoading is true. onDone goes in as onSuccess, so leaving the screen
        // depends on the view model calling it.
        Button(
            onClick = { viewModel.completeOnboarding(onSuccess = onDone) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.onboarding_button_continue)) }
    }
}
