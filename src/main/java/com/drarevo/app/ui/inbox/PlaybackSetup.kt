package com.drarevo.app.ui.inbox

import android.media.MediaPlayer
import java.io.File

internal fun InboxViewModel.startPlaybackSetup(conversationId: String, cacheFile: File) {
    val mp = MediaPlayer()
    // prepare() runs synchronously and throws on an unreadable file, so mediaPlayer is set only
    // after start succeeds; a player that failed is released here.
    try {
        mp.setDataSource(cacheFile.absolutePath)
        mp.setOnCompletionListener { stopPlayback() }
        mp.setOnErrorListener { _, _, _ -> stopPlayback(); true }
        mp.prepare()
        mp.start()
    } catch (e: Exception) { mp.release(); throw e }
    mediaPlayer = mp
    _playingConversationId.value = conversationId
    _isAudioLoading.value = null
}
