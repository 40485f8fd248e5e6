/*
 * Runs a chat with the onboarding assistant that ends in a generated agent prompt, all held in
 * remembered Compose state local to this composable. Each turn goes through send, which posts the
 * text plus the session id returned by the previous reply. A voice answer is recorded, transcribed
 * by transcribeAndSend, then handed to send. When a reply carries a generated prompt, the prompt
 * field and its buttons appear, and applyPrompt posts the current text, edited or not. The busy
 * flag disables the buttons while a request runs, and error holds the one message shown under the
 * input row.
 */
package com.drarevo.app.ui.onboarding

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.drarevo.app.R
import com.drarevo.app.ui.ChatMessage
import com.drarevo.app.ui.MainViewModel
import com.drarevo.app.ui.withSession
import com.drarevo.app.util.LANGUAGES
import com.drarevo.app.util.VoiceRecorder
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.util.Locale

/**
 * The wizard's AI set-up of the agent: a chat with the assistant (onboarding/chat), answered by
 * typing or by voice (recorded, then onboarding/transcribe). Once the assistant has written the
 * agent's prompt, the user uses it as it is or edits it first; Use this applies it
 * (onboarding/apply) to the selected gateway, else the server's primary one.
 */
@Composable
internal fun OnboardingAiSetup(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMessage>() }
    var sessionId by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    var prompt by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    var applied by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val recorder = remember { VoiceRecorder(context) }
    var recording by remember { mutableStateOf(false) }
    // The language code sent with every turn: the app's chosen language if set, otherwise the
    // device's, for example "en".
    val operatorLanguage = viewModel.prefs.appLanguage ?: Locale.getDefault().language
    // A function rather than a value, so each request reads the token stored at the moment of the
    // call.
    val bearer = { "Bearer ${viewModel.prefs.jwtToken}" }

    // One turn: the user's answer (empty for the opening turn) and the assistant's reply.
    fun send(text: String) {
        // A blank text is sent to the server but not shown, which is how the opening turn,
        // send(""), asks for the assistant's greeting without a user bubble.
        if (text.isNotBlank()) messages += ChatMessage("user", text)
        viewModel.withSession {
            scope.launch {
                busy = true
                error = null
                try {
                    val body = mutableMapOf("message" to text, "operatorLanguage" to operatorLanguage)
                    // The first turn has no sessionId. Every later turn sends the id from the
                    // latest reply, so the server continues the same conversation.
                    sessionId?.let { body["sessionId"] = it }
                    val r = viewModel.api.onboardingChat(bearer(), body)
                    sessionId = r.sessionId
                    messages += ChatMessage("assistant", r.reply)
                    // A reply without a prompt leaves any earlier prompt in place, including edits
                    // the user made to it.
                    r.generatedPrompt?.let { prompt = it }
                } catch (e: Exception) {
                    error = context.getString(R.string.error_network)
                } finally {
                    busy = false
                }
            }
        }
    }

    fun transcribeAndSend() {
        // The flag is cleared before stopping, so the button shows the mic again even if the stop
        // or transcription fails.
        recording = false
        val file = recorder.stopRecording()
        if (file == null) {
            error = context.getString(R.string.onboarding_transcription_failed)
            return
        }
        scope.launch {
            busy = true
            try {
                // The recording goes up as one multipart field named "audio", typed audio/wav.
                val part = MultipartBody.Part.createFormData("audio", file.name, file.asRequestBody("audio/wav".toMediaTypeOrNull()))
                val text = viewModel.api.onboardingTranscribe(bearer(), part).text
                // A blank transcription counts as a failure. Otherwise the text becomes a normal
                // user turn, which launches its own request.
                if (text.isNullOrBlank()) error = context.getString(R.string.onboarding_transcription_failed) else send(text)
            } catch (e: Exception) {
                error = context.getString(R.string.onboarding_transcription_failed)
            } finally {
                busy = false
                // The recording file is deleted whether transcription succeeded or failed.
                file.delete()
            }
        }
    }

    fun applyPrompt(text: String) {
        scope.launch {
            busy = true
            try {
                val body = mutableMapOf("prompt" to text)
                sessionId?.let { body["sessionId"] = it }
                // gatewayId is sent only when a gateway is selected in prefs.
                viewModel.prefs.selectedGatewayId?.let { body["gatewayId"] = it }
                applied = viewModel.api.onboardingApply(bearer(), body).success
                // Editing ends even when the apply fails, so the field turns read-only again and
                // the user must tap Edit to change it further.
                editing = false
                if (!applied) error = context.getString(R.string.error_network)
            } catch (e: Exception) {
                error = context.getString(R.string.error_network)
            } finally {
                busy = false
            }
        }
    }

    // If the user refuses the permission, nothing happens and recording stays false. If they grant
    // it, recording takes startRecording's result, so a recorder that fails to start leaves the
    // mic button idle.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = recorder.startRecording()
    }
    // Keyed on Unit, this runs once when the composable enters composition, fetching the
    // assistant's opening message.
    LaunchedEffect(Unit) { send("") }
    // Leaving the screen mid-recording cancels the recorder instead of leaving it running.
    DisposableEffect(recorder) { onDispose { if (recording) recorder.cancelRecording() } }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // LANGUAGES is searched for a pair whose first element is the code. An unknown code is
        // shown as the code itself.
        val languageName = LANGUAGES.firstOrNull { it.first == operatorLanguage }?.second ?: operatorLanguage
        Text("${stringResource(R.string.onboarding_operator_lang_label)}: $languageName", style = MaterialTheme.typography.bodySmall)
        messages.forEach { m ->
            Text(
                m.content,
                modifier = Modifier.align(if (m.role == "user") Alignment.End else Alignment.Start),
                color = if (m.role == "user") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
        if (recording) Text(stringResource(R.string.onboarding_recording), color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f))
            // Sends the trimmed input and clears the field. It is disabled while busy, while
            // recording, or when the input is blank.
            IconButton(onClick = { send(input.trim()); input = "" }, enabled = !busy && !recording && input.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.chat_send))
            }
            IconButton(
                onClick = {
                    when {
                        // One button covers three states: a second tap while recording stops and
                        // transcribes, a tap with RECORD_AUDIO already granted starts recording,
                        // and otherwise it asks for the permission.
                        recording -> transcribeAndSend()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                            recording = recorder.startRecording()
                        else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                enabled = !busy,
            ) {
                Icon(if (recording) Icons.Default.Stop else Icons.Default.Mic, contentDescription = stringResource(R.string.chat_send_voice))
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        prompt?.let { p ->
            Text(stringResource(R.string.onboarding_generated_prompt_label), style = MaterialTheme.typography.titleSmall)
            // The field is read-only until Edit is tapped, and edits go straight into prompt, so
            // Use this applies the edited text.
            OutlinedTextField(value = p, onValueChange = { prompt = it }, readOnly = !editing, modifier = Modifier.fillMaxWidth())
            if (applied) Text(stringResource(R.string.prompt_save_success), color = MaterialTheme.colorScheme.primary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { applyPrompt(p) }, enabled = !busy) { Text(stringResource(R.string.onboarding_use_this)) }
                // Clearing applied hides the success note until the edited prompt is applied
                // again.
                TextButton(onClick = { editing = true; applied = false }, enabled = !editing) { Text(stringResource(R.string.onboarding_edit_manually)) }
            }
        }
    }
}
