/*
 * Forwards a playlist refresh to refreshContent. It passes on every state holder it receives,
 * along with the playlist, the active token and the current content kind. Because it is suspend,
 * it runs only inside a coroutine and returns when refreshContent returns.
 */
package com.tallevo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope

/**
 * The parameter order here differs from refreshContent's, and the call below places each argument
 * by position, so adding or moving a parameter means updating both lists.
 */
internal suspend fun refreshPlaylistContent(
    playlist: TvPlaylist,
    activeToken: String,
    contentKind: MutableState<TvContentKind>,
    api: NorApi,
    context: Context,
    warnedLines: MutableSet<String>,
    memoryLists: HashMap<String, CachedPlaylistResult>,
    refreshing: MutableState<Boolean>,
    channels: MutableState<List<TvChannel>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    guide: MutableState<EpgGuide?>,
    scope: CoroutineScope,
    playlists: MutableState<List<TvPlaylist>>,
    listEpgUrls: MutableState<List<String>>,
    token: MutableState<String?>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    isXtreamList: MutableState<Boolean>,
    customEpg: MutableState<String>,
    epgStatus: MutableState<String>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    playing: MutableState<TvChannel?>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    pairing: MutableState<Pairing?>,
    providerExpiry: MutableState<Map<String, Long?>>,
    expiryNotice: MutableState<NoticeData?>,
    providerLinks: MutableState<List<ProviderLink>>,
    refreshedAt: MutableState<Long?>,
    pendingResumeUrl: MutableState<String?>,
    kindPrefs: KindPrefs,
    parentalUnlocked: MutableState<Boolean>,
) {
    // contentKind is passed twice: once as the holder and once as its value, which is read when
    // this call is made. refreshContent therefore also gets the kind as it stood when the refresh
    // began.
    refreshContent(
        api, context, warnedLines, memoryLists,
        refreshing, channels, loading, error, guide,
        scope, playlists, listEpgUrls, token, selectedPlaylist, isXtreamList,
        customEpg, epgStatus, contentKind, accessNotice, accessExpired,
        playing, previewChannel, playerOverlayOpen, installationId, pairing,
        providerExpiry, expiryNotice, providerLinks, refreshedAt,
        pendingResumeUrl, kindPrefs, parentalUnlocked,
        playlist, contentKind.value, activeToken
    )
}
