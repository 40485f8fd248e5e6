/*
 * A stage index, kept with rememberSaveable so it survives recreation, picks between the welcome
 * page and one of the four STAGES entries. Each entry pairs a title string with a string array of
 * steps, shown numbered from 1. Continue only increments the index, and there is no way back. The
 * Done button on the last stage goes through withSession, so onFinish runs only after a token
 * exists.
 */
package com.drarevo.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevo.app.R
import com.drarevo.app.ui.onboarding.OnboardingAiSetup

// The wizard's stages: title and steps.
private val STAGES = listOf(
    R.string.onboarding_stage1_title to R.array.onboarding_stage1_steps,
    R.string.onboarding_stage2_title to R.array.onboarding_stage2_steps,
    R.string.onboarding_stage3_title to R.array.onboarding_stage3_steps,
    R.string.onboarding_stage4_title to R.array.onboarding_stage4_steps,
)

/**
 * Runs [then] with a session. Someone who has none (a new user) gets the anonymous one,
 * auth/anonymous with the device id, as silentReAuth renews it; it is not yet marked
 * authenticated, so the first-run chain goes on to the language step and Login.
 */
internal fun MainViewModel.withSession(then: () -> Unit) {
    // With a token in prefs, then runs at once; otherwise it runs as the callback passed to
    // silentReAuth.
    if (prefs.jwtToken != null) then() else silentReAuth { then() }
}

/**
 * The set-up wizard: a welcome page, then the four stages one at a time with their steps. The
 * first stage leads to the gateways, the second holds the AI set-up of the agent's prompt. Done
 * (on the last stage) calls onFinish once a session exists.
 */
@Composable
fun OnboardingScreen(
    onFinish: () -> Unit,
    onOpenGateways: () -> Unit,
) {
    // Scoped to the activity, so it is the same instance that other screens of this activity use.
    val mainViewModel: MainViewModel = viewModel(LocalContext.current as ComponentActivity)
    // 0 is the welcome page; 1..4 the stages.
    var stage by rememberSaveable { mutableIntStateOf(0) }
    // Once true, nothing on this screen sets it back, so the AI set-up stays in place of its
    // button.
    var aiSetupOpen by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.onboarding_screen_title), style = MaterialTheme.typography.headlineSmall)
        if (stage == 0) {
            Text(stringResource(R.string.onboarding_section_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.onboarding_welcome_subtitle))
            // Lists the titles only, numbered 1 to 4, as a preview.
            STAGES.forEachIndexed { i, (title, _) -> Text("${i + 1}. ${stringResource(title)}") }
            Button(onClick = { stage = 1 }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.onboarding_button_start))
            }
        } else {
            // Stages 1..4 map to indexes 0..3; stage never passes STAGES.size because the last
            // button does not increment it.
            val (title, steps) = STAGES[stage - 1]
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
            // Steps come from the stage's string array, numbered from 1 within each stage.
            stringArrayResource(steps).forEachIndexed { i, step -> Text("${i + 1}. $step") }
            when {
                // Stages 3 and 4 get no extra content, since no branch matches them.
                stage == 1 -> OutlinedButton(onClick = onOpenGateways) { Text(stringResource(R.string.gateway_list_title)) }
                stage == 2 && aiSetupOpen -> OnboardingAiSetup(mainViewModel)
                stage == 2 -> OutlinedButton(onClick = { aiSetupOpen = true }) {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.onboarding_setup_with_ai))
                }
            }
            // With four entries, last is true on stage 4.
            val last = stage == STAGES.size
            // On the last stage the index stays put, so each tap on Done calls withSession again.
            Button(
                onClick = { if (last) mainViewModel.withSession(onFinish) else stage++ },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (last) R.string.onboarding_button_done else R.string.onboarding_button_continue))
            }
        }
    }
}
