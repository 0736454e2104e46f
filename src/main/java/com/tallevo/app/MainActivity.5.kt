@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun openSeries(
    scope: CoroutineScope,
    selectedPlaylist: MutableState<TvPlaylist?>,
    token: MutableState<String?>,
    api: NorApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    seriesParent: MutableState<TvChannel?>,
    selectedGroup: MutableState<String>,
    searchQuery: MutableState<String>,
    channels: MutableState<List<TvChannel>>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    context: Context,
    playlists: MutableState<List<TvPlaylist>>,
    playing: MutableState<TvChannel?>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    pairingActive: MutableState<Pairing?>,
    channel: TvChannel
) {
    // Without a playlist or token nothing is launched, and loading is never set.
    val playlist = selectedPlaylist.value ?: return
    val activeToken = token.value ?: return
    scope.launch {
        loading.value = true
        error.value = ""
        try {
            val episodes = api.loadEpisodes(playlist, channel, activeToken)
            // With no episodes, the current channel list and series parent stay as they were.
            if (episodes.isEmpty()) error.value = "Provajder nije vratio epizode za ovu seriju."
            else {
                seriesParent.value = channel
                selectedGroup.value = "Sve"
                searchQuery.value = ""
                channels.value = episodes
            }
        } catch (exc: Exception) {
            error.value = exc.message ?: "Epizode nisu mogle da se učitaju."
            // Only ApiFailure goes to access handling; any other exception just shows its message.
            if (exc is ApiFailure) {
                handleAccessFailure(accessNotice, accessExpired, context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, api, installationId, loading, error, pairingActive, exc)
            }
        } finally {
            // Loading is cleared on success, an empty result and failure alike.
            loading.value = false
        }
    }
}

internal fun playArchive(
    currentPlayingChannel: TvChannel?,
    scope: CoroutineScope,
    selectedPlaylist: MutableState<TvPlaylist?>,
    token: MutableState<String?>,
    api: NorApi,
    archiveUrl: MutableState<String?>,
    archiveProgram: MutableState<TvProgram?>,
    error: MutableState<String>,
    program: TvProgram
) {
    val playlist = selectedPlaylist.value ?: return
    val channel = currentPlayingChannel ?: return
    val activeToken = token.value ?: return
    scope.launch {
        try {
            // archiveProgram is set only once the URL call succeeds; on failure neither value
            // changes.
            archiveUrl.value = api.timeshiftUrl(playlist, channel, program, activeToken)
            archiveProgram.value = program
        } catch (exc: Exception) {
            error.value = exc.message ?: "Snimak nije dostupan."
        }
    }
}

internal fun refreshCategoryPrefs(
    scope: CoroutineScope,
    token: MutableState<String?>,
    api: NorApi,
    context: Context,
    categoryPrefs: MutableState<CategoryPrefs>,
    playlists: MutableState<List<TvPlaylist>>
) {
    val activeToken = token.value ?: return
    scope.launch {
        try {
            val prefsJson = api.categoryPrefsJson(activeToken)
            categoryPrefs.value = CategoryPrefs.fromJson(prefsJson)
            // The prefs are stored only after fromJson returns, so the save is skipped whenever
            // parsing throws.
            CategoryPrefs.save(context, prefsJson)
            val freshPlaylists = api.playlists(activeToken)
            // An empty response or an unchanged list leaves the known playlists and their cached
            // index untouched.
            if (freshPlaylists.isNotEmpty() && freshPlaylists != playlists.value) {
                playlists.value = freshPlaylists
                PlaylistCache.writePlaylistIndex(context, freshPlaylists)
            }
        } catch (_: Exception) {
            // Greške se tiho ignorišu; ostaju poslednje poznate vrednosti.
        }
    }
}
