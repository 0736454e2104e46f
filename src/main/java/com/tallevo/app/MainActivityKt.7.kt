@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens a playlist: resets its screen state, loads its cached channels and starts the guide and refresh work.
internal fun openContent(
    scope: CoroutineScope,
    token: MutableState<String?>,
    api: NorApi,
    context: Context,
    categories: MutableState<CategoryPrefs>,
    playlists: MutableState<List<TvPlaylist>>,
    memoryLists: HashMap<String, CachedPlaylistResult>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    guide: MutableState<EpgGuide?>,
    isXtreamList: MutableState<Boolean>,
    contentKind: MutableState<TvContentKind>,
    seriesParent: MutableState<TvChannel?>,
    archiveOnly: MutableState<Boolean>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    selectedGroup: MutableState<String>,
    searchQuery: MutableState<String>,
    channels: MutableState<List<TvChannel>>,
    refreshedAt: MutableState<Long?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    listEpgUrls: MutableState<List<String>>,
    customEpg: MutableState<String>,
    epgStatus: MutableState<String>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    playing: MutableState<TvChannel?>,
    installationId: String,
    pairing: MutableState<Pairing?>,
    pendingResumeUrl: MutableState<String?>,
    kindPrefs: KindPrefs,
    parentalUnlocked: MutableState<Boolean>,
    autoRefreshHours: MutableState<Int>,
    warnedLines: MutableSet<String>,
    refreshing: MutableState<Boolean>,
    providerExpiry: MutableState<Map<String, Long?>>,
    expiryNotice: MutableState<NoticeData?>,
    providerLinks: MutableState<List<ProviderLink>>,
    playlist: TvPlaylist,
    kind: TvContentKind,
) {
    refreshCategoryPrefs(scope, token, api, context, categories, playlists)
    scope.launch {
        // The guide is cleared only when switching to a different playlist. Changing the content
        // kind on the same playlist keeps it, so the guide load further down is skipped.
        if (selectedPlaylist.value?.id != playlist.id) {
            guide.value = null
            isXtreamList.value = playlist.kind == "xtream"
        }
        selectedPlaylist.value = playlist
        PlaylistCache.setLastList(context, playlist.id)
        contentKind.value = kind
        seriesParent.value = null
        archiveOnly.value = false
        previewChannel.value = null
        playerOverlayOpen.value = false
        selectedGroup.value = "Sve"
        searchQuery.value = ""
        // Clearing the list before reading the cache keeps the previous playlist's channels from
        // showing while this one loads.
        channels.value = emptyList()
        refreshedAt.value = null
        error.value = ""
        loading.value = true

        // Each playlist is cached once per content kind.
        val key = "${playlist.id}:$kind"
        // Memory is checked first. A disk hit is copied into memory so later opens skip the read.
        val cached = memoryLists[key] ?: PlaylistCache.read(context, playlist.id, kind)?.also { memoryLists[key] = it }
        if (cached != null) {
            channels.value = cached.items
            refreshedAt.value = cached.updatedAt
        }
        loading.value = false

        // Extras run only for a live, non-xtream list with cached channels and a token present at
        // this moment.
        if (kind == TvContentKind.LIVE && !isXtreamList.value && cached != null) {
            val tok = token.value
            if (tok != null) {
                scope.launch {
                    openContentAfterRecognize(
                        scope, api, playlist, cached, tok, selectedPlaylist, isXtreamList, guide,
                        playlists, listEpgUrls, context, memoryLists, token,
                        customEpg, epgStatus, channels, contentKind, accessNotice,
                        accessExpired, playing, previewChannel, playerOverlayOpen,
                        installationId, loading, error, pairing,
                    )
                }
            }
        }

        if (kind == TvContentKind.LIVE && guide.value == null) {
            loadGuide(
                scope, playlists, listEpgUrls, api, context, memoryLists, token,
                selectedPlaylist, isXtreamList, customEpg, guide, epgStatus, channels,
                contentKind, accessNotice, accessExpired, playing, previewChannel,
                playerOverlayOpen, installationId, loading, error, pairing, playlist,
            )
        }

        // The resume URL is matched only against the cached channels. If nothing allowed matches,
        // it stays pending and is passed on to the refresh.
        val pendingUrl = pendingResumeUrl.value
        if (pendingUrl != null) {
            val resume = channels.value.firstOrNull {
                it.url == pendingUrl && isUnlockedOrAllowed(kindPrefs, parentalUnlocked, it)
            }
            if (resume != null) {
                previewChannel.value = resume
                playing.value = resume
                pendingResumeUrl.value = null
            }
        }

        val autoH = autoRefreshHours.value
        // A missing cache always forces a refresh. With a cache, 0 hours turns off age-based
        // refresh. Otherwise 6 hours means a cache at least 21,600,000 ms old is refreshed. The
        // 60L keeps the product in Long arithmetic.
        val stale = cached == null || (autoH > 0 && System.currentTimeMillis() - cached.updatedAt >= autoH * 60L * 60L * 1000L)
        if (stale) {
            val liveTok = token.value
            if (liveTok == null) {
                // This error is set only when a refresh is needed and there is no token.
                error.value = "TV nije povezan sa nalogom. Povežite ga ponovo."
            } else {
                refreshContent(
                    api, context, warnedLines, memoryLists, refreshing, channels, loading, error, guide, scope, playlists, listEpgUrls,
                    token, selectedPlaylist, isXtreamList, customEpg, epgStatus, contentKind, accessNotice,
                    accessExpired, playing, previewChannel, playerOverlayOpen, installationId, pairing,
                    providerExpiry, expiryNotice, providerLinks,
                    refreshedAt, pendingResumeUrl,
                    kindPrefs, parentalUnlocked, playlist, kind, liveTok,
                )
            }
        }
    }
}
