package com.drarevo.app.ui.inbox

import android.media.MediaPlayer
import java.io.File

internal fun InboxViewModel.startPlaybackSetup(conversationId: String, cacheFile: File) {
    val mp = MediaPlayer()
    mp.setDataSource(cacheFile.absolutePath)
    mp.setOnCompletionListener { stopPlayback() }
    mp.setOnErrorListener { _, _, _ -> stopPlayback(); true }
    // prepare() runs synchronously and throws on an unreadable file, so mediaPlayer is set only
    // after start succeeds.
    mp.prepare()
    mp.start()
    mediaPlayer = mp
    _playingConversationId.value = conversationId
    _isAudioLoading.value = null
}
