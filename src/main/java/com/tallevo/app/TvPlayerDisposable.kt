/*
 * Releases the wrapped ExoPlayer when the DisposableEffect returning this result is disposed.
 */
package com.tallevo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class TvPlayerDisposable(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
