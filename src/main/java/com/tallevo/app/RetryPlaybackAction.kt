/*
 * Turns retryPlayback into a no-argument callback bound to the retry counter array, playback UI,
 * live flag and player.
 */
package com.tallevo.app

import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal class RetryPlaybackAction(
    private val retries: IntArray,
    private val playbackUi: PlaybackUi,
    private val liveNow: State<Boolean>,
    private val player: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        retryPlayback(retries, playbackUi, liveNow, player)
    }
}
