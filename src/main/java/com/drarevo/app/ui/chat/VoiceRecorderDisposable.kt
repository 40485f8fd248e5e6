/*
 * Acts as a Compose disposable-effect cleanup that cancels a voice recording still in progress
 * when the effect leaves.
 */
package com.drarevo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.drarevo.app.util.VoiceRecorder

class VoiceRecorderDisposable(
    private val voiceRecorder: VoiceRecorder,
    private val recordingState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the shared flag at disposal time, so an idle recorder is left alone.
        if (recordingState.value) {
            voiceRecorder.cancelRecording()
        }
    }
}
