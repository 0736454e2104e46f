@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openSeries(
    scope: CoroutineScope,
    selectedPlaylist: TvPlaylist?,
    token: String?,
    api: NorApi,
    loading: (Boolean) -> Unit,
    error: (String) -> Unit,
    seriesParent: (TvChannel?) -> Unit,
    selectedGroup: (String) -> Unit,
    searchQuery: (String) -> Unit,
    channels: (List<TvChannel>) -> Unit,
    accessNotice: (String?) -> Unit,
    accessExpired: (Boolean) -> Unit,
    context: Context,
    playlists: (List<TvPlaylist>) -> Unit,
    playing: (TvChannel?) -> Unit,
    previewChannel: (TvChannel?) -> Unit,
    playerOverlayOpen: (Boolean) -> Unit,
    installationId: String,
    pairingActive: (Boolean) -> Unit,
    channel: TvChannel
) {
    // Without a playlist or token nothing is launched, and loading is never set.
    val playlist = selectedPlaylist ?: return
    val activeToken = token ?: return
    scope.launch {
        loading(true)
        error("")
        try {
            val episodes = api.loadEpisodes(playlist, channel, activeToken)
            // With no episodes, the current channel list and series parent stay as they were.
            if (episodes.isEmpty()) error("Provajder nije vratio epizode za ovu seriju.")
            else {
                seriesParent(channel)
                selectedGroup("Sve")
                searchQuery("")
                channels(episodes)
            }
        } catch (exc: Exception) {
            error(exc.message ?: "Epizode nisu mogle da se učitaju.")
            // Only ApiFailure goes to access handling; any other exception just shows its message.
            if (exc is ApiFailure) {
                handleAccessFailure(accessNotice, accessExpired, context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, api, installationId, loading, error, pairingActive, exc)
            }
        } finally {
            // Loading is cleared on success, an empty result and failure alike.
            loading(false)
        }
    }
}

internal fun playArchive(
    currentPlayingChannel: TvChannel?,
    scope: CoroutineScope,
    selectedPlaylist: TvPlaylist?,
    token: String?,
    api: NorApi,
    archiveUrl: (String) -> Unit,
    archiveProgram: (TvProgram) -> Unit,
    error: (String) -> Unit,
    program: TvProgram
) {
    val playlist = selectedPlaylist ?: return
    val channel = currentPlayingChannel ?: return
    val activeToken = token ?: return
    scope.launch {
        try {
            // archiveProgram is set only once the URL call succeeds; on failure neither value
            // changes.
            archiveUrl(api.timeshiftUrl(playlist, channel, program, activeToken))
            archiveProgram(program)
        } catch (exc: Exception) {
            error(exc.message ?: "Snimak nije dostupan.")
        }
    }
}

internal fun refreshCategoryPrefs(
    scope: CoroutineScope,
    token: String?,
    api: NorApi,
    context: Context,
    categoryPrefs: (CategoryPrefs) -> Unit,
    playlists: (List<TvPlaylist>) -> Unit,
    currentPlaylists: () -> List<TvPlaylist>
) {
    val activeToken = token ?: return
    scope.launch {
        try {
            val prefsJson = api.categoryPrefsJson(activeToken)
            categoryPrefs(CategoryPrefs.fromJson(prefsJson))
            // The prefs are stored only after fromJson returns, so the save is skipped whenever
            // parsing throws.
            CategoryPrefs.save(context, prefsJson)
            val freshPlaylists = api.playlists(activeToken)
            // An empty response or an unchanged list leaves the known playlists and their cached
            // index untouched.
            if (freshPlaylists.isNotEmpty() && freshPlaylists != currentPlaylists()) {
                playlists(freshPlaylists)
                PlaylistCache.writePlaylistIndex(context, freshPlaylists)
            }
        } catch (_: Exception) {
            // Greške se tiho ignorišu; ostaju poslednje poznate vrednosti.
        }
    }
}
