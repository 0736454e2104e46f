/*
 * Turns a call to openContent into a function object that takes only a playlist. The object holds
 * references to the screen's shared MutableState values, the in-memory list cache, the
 * warned-lines set and the fixed values such as installationId and kindPrefs, and it stores them
 * without changing them. Only references are kept, so each call passes the caller's current
 * objects rather than a copy made at construction.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the state openContent needs so it can be passed where a one-argument (TvPlaylist) ->
 * Unit is expected: a list is opened on its live channels.
 */
internal class OpenPlaylistReference(
    private val scope: CoroutineScope,
    private val token: MutableState<String?>,
    private val api: NorApi,
    private val context: Context,
    private val categories: MutableState<CategoryPrefs>,
    private val playlists: MutableState<List<TvPlaylist>>,
    private val memoryLists: HashMap<String, CachedPlaylistResult>,
    private val selectedPlaylist: MutableState<TvPlaylist?>,
    private val guide: MutableState<EpgGuide?>,
    private val isXtreamList: MutableState<Boolean>,
    private val contentKind: MutableState<TvContentKind>,
    private val seriesParent: MutableState<TvChannel?>,
    private val archiveOnly: MutableState<Boolean>,
    private val previewChannel: MutableState<TvChannel?>,
    private val playerOverlayOpen: MutableState<Boolean>,
    private val selectedGroup: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val channels: MutableState<List<TvChannel>>,
    private val refreshedAt: MutableState<Long?>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val listEpgUrls: MutableState<List<String>>,
    private val customEpg: MutableState<String>,
    private val epgStatus: MutableState<String>,
    private val accessNotice: MutableState<String?>,
    private val accessExpired: MutableState<Boolean>,
    private val playing: MutableState<TvChannel?>,
    private val installationId: String,
    private val pairing: MutableState<Pairing?>,
    private val pendingResumeUrl: MutableState<String?>,
    private val kindPrefs: KindPrefs,
    private val parentalUnlocked: MutableState<Boolean>,
    private val autoRefreshHours: MutableState<Int>,
    private val warnedLines: MutableSet<String>,
    private val refreshing: MutableState<Boolean>,
    private val providerExpiry: MutableState<Map<String, Long?>>,
    private val expiryNotice: MutableState<NoticeData?>,
    private val providerLinks: MutableState<List<ProviderLink>>,
) : (TvPlaylist) -> Unit {
    // Implementing the (TvPlaylist) -> Unit supertype lets an instance be called like a lambda, as
    // in ref(playlist). Each call forwards straight to openContent with the stored fields and the
    // given playlist.
    override fun invoke(playlist: TvPlaylist) {
        // The arguments are positional, so their order must match openContent's parameter list
        // exactly. A new field must go in the same position in both places. The playlist is passed
        // second to last, and the content kind is fixed to LIVE in the last slot.
        openContent(
            scope, token, api, context, categories, playlists, memoryLists, selectedPlaylist, guide, isXtreamList, contentKind,
            seriesParent, archiveOnly, previewChannel, playerOverlayOpen, selectedGroup, searchQuery, channels, refreshedAt, error, loading, listEpgUrls,
            customEpg, epgStatus, accessNotice, accessExpired, playing, installationId, pairing, pendingResumeUrl, kindPrefs, parentalUnlocked, autoRefreshHours, warnedLines,
            refreshing, providerExpiry, expiryNotice, providerLinks, playlist, TvContentKind.LIVE
        )
    }
}
