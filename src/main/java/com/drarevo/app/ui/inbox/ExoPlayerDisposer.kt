/*
 * Frees the wrapped ExoPlayer's resources by releasing it when Compose disposes this effect
 * result.
 */
package com.drarevo.app.ui.inbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposer(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
