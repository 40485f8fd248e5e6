/*
 * Draws the chat composer row and turns taps into writes on state holders owned by the caller or
 * into ChatViewModel calls. An instance captures all its inputs at construction and is called like
 * a function during composition. The row switches among three layouts from inputText and
 * isRecording: text with schedule and send, a mic button, or a recording strip with timer, cancel
 * and send. The bar never starts recording itself: it requests the permission, and once
 * isRecording is true it stops or cancels the recorder.
 */
package com.drarevo.app.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevo.app.util.VoiceRecorder

/**
 * Bottom input bar of the chat screen. It keeps no state of its own: every value is passed in, and
 * it only reads and writes those values. The caller supplies the recorder and the permission
 * launcher.
 */
internal class ChatInputBar(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: ChatViewModel,
    private val showAttachmentMenu: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val isRecording: MutableState<Boolean>,
    private val voiceRecorder: VoiceRecorder,
    private val recordingSeconds: MutableIntState,
    private val isSendingVoice: State<Boolean>,
    private val showScheduleDialog: MutableState<Boolean>,
    private val isSending: State<Boolean>
) {
    /**
     * operator invoke makes an instance callable as a composable. Every .value read below
     * subscribes the bar to that state, so a change to any of them recomposes it.
     */
    @Composable
    operator fun invoke() {
        // Pads the bar by the bottom navigation-bar inset and by the keyboard, so it stays above
        // both. Bottom alignment keeps the buttons level with the last line of a field that has
        // grown to as many as six lines.
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                .imePadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // Attachment button
            IconButton(onClick = { showAttachmentMenu.value = true }) {
                // The attachment button only sets showAttachmentMenu to true, and nothing in this
                // bar reads that flag back.
                Icon(
                    Icons.Default.AttachFile,
                    contentDescription = "Allega",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Text field (always visible)
            OutlinedTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Messaggio...") },
                maxLines = 6,
                shape = RoundedCornerShape(24.dp)
            )

            // While recording, the field and the recording row both have weight 1f, so they split
            // the space left after the buttons and this gap equally.
            Spacer(Modifier.width(8.dp))

            // An input that is empty or only whitespace shows the voice controls. Any other text
            // shows schedule and send instead. Sending passes inputText unchanged and then clears
            // it. Both schedule and send are disabled while isSending is true. The mic button only
            // asks for RECORD_AUDIO, and nothing in this bar sets isRecording to true.
            if (inputText.value.isBlank()) {
                // Microphone button (or recording UI)
                if (isRecording.value) {
                    // Recording state — show timer with cancel and send buttons
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                MaterialTheme.colorScheme.errorContainer,
                                RoundedCornerShape(24.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Red recording dot
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .background(MaterialTheme.colorScheme.error, CircleShape)
                        )
                        // The timer below reads recordingSeconds directly. Send sets it to 0, but
                        // cancel does not, so after a cancel the count keeps its last value until
                        // something outside this bar changes it.
                        Spacer(Modifier.width(8.dp))
                        // Shows elapsed time as minutes:seconds, e.g. 75 gives "1:15" and 605
                        // gives "10:05". Minutes are not capped, so 3600 shows "60:00".
                        Text(
                            text = "%d:%02d".format(
                                recordingSeconds.intValue / 60,
                                recordingSeconds.intValue % 60
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f)
                        )
                        // Cancel button
                        IconButton(onClick = {
                            voiceRecorder.cancelRecording()
                            isRecording.value = false
                        }) {
                            // Cancel tells the recorder to discard the recording before leaving
                            // recording mode.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Annulla",
                                tint = MaterialTheme.colorScheme.onErrorContainer
                            )
                        }
                        // Send button
                        IconButton(
                            onClick = {
                                isRecording.value = false
                                val file = voiceRecorder.stopRecording()
                                recordingSeconds.intValue = 0
                                if (file != null) {
                                    // isRecording is cleared and the timer reset before this
                                    // check. The bar therefore leaves recording mode even when
                                    // stopRecording returns null and nothing is sent. This button
                                    // is disabled while isSendingVoice is true.
                                    viewModel.sendOperatorVoice(file)
                                }
                            },
                            enabled = !isSendingVoice.value
                        ) {
                            // The voice send reuses the Send glyph, tinted onErrorContainer to
                            // match the strip's errorContainer background.
                            Icon(
                                Icons.Default.Send,
                                contentDescription = "Invia vocale",
                                tint = MaterialTheme.colorScheme.onErrorContainer
                            )
                        }
                    }
                } else {
                    // Mic button
                    IconButton(
                        onClick = {
                            permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                        }
                    ) {
                        // Grant or denial is handled by the callback registered with the caller's
                        // permissionLauncher, not by this button.
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = "Registra vocale",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else {
                // Schedule button
                IconButton(
                    onClick = { showScheduleDialog.value = true },
                    enabled = !isSending.value
                ) {
                    // Schedule only sets showScheduleDialog and leaves inputText untouched, so the
                    // typed text is still in place when the dialog opens.
                    Icon(
                        Icons.Default.Schedule,
                        contentDescription = "Programma",
                        tint = MaterialTheme.colorScheme.tertiary
                    )
                }

                // Send button
                IconButton(
                    onClick = {
                        viewModel.sendMessage(inputText.value)
                        inputText.value = ""
                    },
                    enabled = !isSending.value,
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    // Clearing inputText right after sendMessage makes the input blank, so the
                    // next composition switches the row back to the mic layout.
                    Icon(
                        Icons.Default.Send,
                        contentDescription = "Invia"
                    )
                }
            }
        }
    }
}
