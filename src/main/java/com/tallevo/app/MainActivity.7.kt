@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun refreshPlaylistNames(
    scope: CoroutineScope,
    api: NorApi,
    context: Context,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    token: androidx.compose.runtime.MutableState<String?>,
    playlists: androidx.compose.runtime.MutableState<List<TvPlaylist>>,
    accessNotice: androidx.compose.runtime.MutableState<String?>,
    accessExpired: androidx.compose.runtime.MutableState<Boolean>,
    channels: androidx.compose.runtime.MutableState<List<TvChannel>>,
    selectedPlaylist: androidx.compose.runtime.MutableState<TvPlaylist?>,
    playingChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    previewChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    playerOverlayOpen: androidx.compose.runtime.MutableState<Boolean>,
    installationId: String,
    pairing: androidx.compose.runtime.MutableState<Pairing?>
) {
    scope.launch {
        loading.value = true
        error.value = ""
        try {
            // Without a token nothing is fetched, yet loading still toggles and errors clear.
            token.value?.let { active ->
                playlists.value = api.playlists(active)
                // The cache is written only after a successful fetch.
                PlaylistCache.writePlaylistIndex(context, playlists.value)
            }
        } catch (failure: Exception) {
            error.value = failure.message ?: "Liste nisu mogle da se osvježe."
            // Only ApiFailure goes through access handling; other exceptions just show their
            // message.
            if (failure is ApiFailure) {
                handleAccessFailure(
                    accessNotice,
                    accessExpired,
                    context,
                    scope,
                    token,
                    playlists,
                    channels,
                    selectedPlaylist,
                    playingChannel,
                    previewChannel,
                    playerOverlayOpen,
                    api,
                    installationId,
                    loading,
                    error,
                    pairing,
                    failure
                )
            }
        } finally {
            // finally clears loading after success, failure or cancellation.
            loading.value = false
        }
    }
}

internal fun resetApp(scope: CoroutineScope, memoryLists: HashMap<String, CachedPlaylistResult>, context: Context) {
    scope.launch {
        // Each clearing step is wrapped separately, so one failure does not skip the remaining
        // steps or the restart.
        runCatching { PlaylistCache.clear(context) }
        memoryLists.clear()
        runCatching { CategoryPrefs.save(context, com.google.gson.JsonObject()) }

        // Ochisti Coil cache (slike)
        runCatching {
            val loader = coil.Coil.imageLoader(context)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }

        // Restart app
        val activity = context as? android.app.Activity
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        if (activity != null && intent != null) {
            activity.startActivity(android.content.Intent.makeRestartActivityTask(intent.component))
            activity.finish()
            // Ending the process means the relaunched task starts with no leftover in-memory
            // state. Without an activity or launch intent, caches are cleared but nothing
            // restarts.
            Runtime.getRuntime().exit(0)
        }
    }
}

internal fun retryPlayback(
    autoRetryCount: IntArray,
    playbackUi: PlaybackUi,
    playbackEnded: State<Boolean>,
    player: ExoPlayer
) {
    autoRetryCount[0] = 0
    playbackUi.failed = false
    playbackUi.status = ""
    // An ended stream restarts from its default position rather than staying at its end before
    // prepare.
    if (playbackEnded.value) {
        player.seekToDefaultPosition()
    } else if (player.playbackState == Player.STATE_ENDED) {
        player.seekTo(0)
    }
    player.prepare()
    player.playWhenReady = true
}

internal fun startPairing(
    scope: CoroutineScope,
    api: NorApi,
    installationId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    pairing: androidx.compose.runtime.MutableState<Pairing?>
) {
    scope.launch {
        loading.value = true
        error.value = ""
        try {
            pairing.value = api.createPairing(installationId)
        } catch (failure: Exception) {
            error.value = failure.message ?: "Kod za povezivanje nije mogao da se preuzme."
        } finally {
            loading.value = false
        }
    }
}

internal fun stepChannel(
    current: TvChannel?,
    channels: List<TvChannel>,
    favorites: FavoritesState,
    selectedGroup: androidx.compose.runtime.MutableState<String>,
    archiveOnly: androidx.compose.runtime.MutableState<Boolean>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    previewChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    playingChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    delta: Int
) {
    // When the filters leave nothing visible, stepping falls back to the full channel list. Only a
    // truly empty list returns without changing anything.
    val visible = liveVisible(channels, favorites, selectedGroup, archiveOnly, searchQuery).ifEmpty { channels }
    if (visible.isEmpty()) return
    // A null or missing current channel yields -1, so stepping starts from just before the first
    // entry.
    val index = visible.indexOfFirst { it.url == current?.url }.takeIf { it >= 0 } ?: -1
    // mod keeps the result in 0 until size even for negative sums. With size 5, index 0 and delta
    // -1 this gives 4. With index -1 (not found) and delta 1 it gives 0.
    val next = (index + delta).mod(visible.size)
    val target = visible[next]
    previewChannel.value = target
    // Playback follows the new channel only while something is already playing; it is never
    // started here.
    if (playingChannel.value != null) playingChannel.value = target
}
