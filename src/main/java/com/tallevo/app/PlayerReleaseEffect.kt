/*
 * Detaches the listener and then releases the ExoPlayer when the owning Compose effect leaves
 * composition.
 */
package com.tallevo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
