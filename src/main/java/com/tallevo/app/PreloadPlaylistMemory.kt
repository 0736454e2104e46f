/*
 * After a two-second delay, fills the in-memory playlist cache from disk for every playlist and
 * for each of the live, movie and series kinds.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun preloadPlaylistMemory(
    memoryLists: MutableMap<String, CachedPlaylistResult>,
    context: Context,
    playlists: MutableState<List<TvPlaylist>>
) {
    delay(2_000)
    playlists.value.forEach { tvPlaylist ->
        listOf(TvContentKind.LIVE, TvContentKind.MOVIES, TvContentKind.SERIES).forEach { contentKind ->
            val key = "${tvPlaylist.id}:$contentKind"
            // Keys already in memory are skipped and never overwritten, and a kind with no disk
            // entry stays absent.
            if (memoryLists[key] == null) {
                val fromDisk = PlaylistCache.read(context, tvPlaylist.id, contentKind)
                if (fromDisk != null) memoryLists[key] = fromDisk
            }
        }
    }
}
