/*
 * Asks the API whether a playlist's cached items come from an Xtream source, and if so switches
 * the app into Xtream mode and reloads the guide. The many state holders pass straight through to
 * loadGuide, so every caller shares one set of screen state.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun openContentAfterRecognize(
    scope: CoroutineScope,
    api: NorApi,
    playlist: TvPlaylist,
    cached: CachedPlaylistResult,
    activeToken: String,
    selectedPlaylist: MutableState<TvPlaylist?>,
    isXtreamList: MutableState<Boolean>,
    guide: MutableState<EpgGuide?>,
    playlists: MutableState<List<TvPlaylist>>,
    listEpgUrls: MutableState<List<String>>,
    context: Context,
    memoryLists: HashMap<String, CachedPlaylistResult>,
    token: MutableState<String?>,
    customEpg: MutableState<String>,
    epgStatus: MutableState<String>,
    channels: MutableState<List<TvChannel>>,
    contentKind: MutableState<TvContentKind>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    playing: MutableState<TvChannel?>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    pairing: MutableState<Pairing?>
) {
    // Any exception from recognizeXtream counts as not recognized, so a failed check leaves all
    // state untouched.
    if (runCatching { api.recognizeXtream(playlist, cached.items, activeToken) }.getOrDefault(false)) {
        // The result is applied only while this playlist is still the selected one, and a result
        // for any other playlist is dropped.
        if (selectedPlaylist.value?.id == playlist.id) {
            isXtreamList.value = true
            // The old guide is cleared before loadGuide runs, with isXtreamList already set to
            // true.
            guide.value = null
            loadGuide(
                scope,
                playlists,
                listEpgUrls,
                api,
                context,
                memoryLists,
                token,
                selectedPlaylist,
                isXtreamList,
                customEpg,
                guide,
                epgStatus,
                channels,
                contentKind,
                accessNotice,
                accessExpired,
                playing,
                previewChannel,
                playerOverlayOpen,
                installationId,
                loading,
                error,
                pairing,
                playlist
            )
        }
    }
}
