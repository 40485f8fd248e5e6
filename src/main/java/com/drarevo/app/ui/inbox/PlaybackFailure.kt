/*
 * Stops playback, clears the loading marker, and shows a short failure toast.
 */
package com.drarevo.app.ui.inbox

import android.widget.Toast
import com.drarevo.app.R

internal fun InboxViewModel.onPlaybackFailed() {
    stopPlayback()
    _isAudioLoading.value = null
    Toast.makeText(app, R.string.voice_playback_failed, Toast.LENGTH_SHORT).show()
}
