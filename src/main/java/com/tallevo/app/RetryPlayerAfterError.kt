package com.tallevo.app

import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Čeka attempt × 2 s i ponovo priprema plejer ako greška još stoji i nije stigao noviji pokušaj. */
internal suspend fun retryPlayerAfterError(
    attempt: Int,
    player: ExoPlayer,
    retries: IntArray,
    liveNow: State<Boolean>
) {
    // The wait grows with the attempt, so attempt 3 waits 6 s.
    delay(attempt * 2_000L)
    // The player is only used on its main thread, wherever the wait resumed.
    withContext(Dispatchers.Main.immediate) {
        // retries[0] holds the newest attempt number. A different value means a newer retry has
        // started, so this one does nothing.
        if (player.playerError != null && retries[0] == attempt) {
            // Live streams jump back to the default position before preparing again.
            if (liveNow.value) {
                player.seekToDefaultPosition()
            }
            player.prepare()
        }
    }
}
