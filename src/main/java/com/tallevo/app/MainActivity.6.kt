@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Refreshes the channel, movie or series list of a playlist, updates the guide and the expiry
// notice, and caches the result.
internal suspend fun refreshContent(
    api: NorApi,
    context: Context,
    shownLineNotice: MutableSet<String>,
    resultCache: HashMap<String, CachedPlaylistResult>,
    loading: MutableState<Boolean>,
    channels: MutableState<List<TvChannel>>,
    loadingChannels: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    epg: MutableState<EpgGuide?>,
    scope: CoroutineScope,
    playlists: MutableState<List<TvPlaylist>>,
    listEpgUrls: MutableState<List<String>>,
    token: MutableState<String?>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    selectedIsXtream: MutableState<Boolean>,
    customEpg: MutableState<String>,
    epgStatus: MutableState<String>,
    contentKind: MutableState<TvContentKind>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    selectedChannel: MutableState<TvChannel?>,
    playerChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    pairing: MutableState<Pairing?>,
    expiryMillis: MutableState<Map<String, Long?>>,
    inAppNotice: MutableState<NoticeData?>,
    providerLinks: MutableState<List<ProviderLink>>,
    searchCatalogBuiltAt: MutableState<Long?>,
    pendingPlayUrl: MutableState<String?>,
    kindPrefs: KindPrefs,
    parentalUnlocked: MutableState<Boolean>,
    playlist: TvPlaylist,
    kind: TvContentKind,
    authToken: String,
) {
    loading.value = true
    // The full loading indicator shows only when no list is on screen, so an existing list stays
    // visible while it refreshes.
    loadingChannels.value = channels.value.isEmpty()
    errorMessage.value = ""

    try {
        val fetchedItems = when (kind) {
            TvContentKind.LIVE -> api.loadChannels(playlist, authToken)
            TvContentKind.MOVIES -> api.loadMovies(playlist, authToken)
            TvContentKind.SERIES -> api.loadSeries(playlist, authToken)
        }
        if (kind == TvContentKind.LIVE) {
            PlaylistCache.setListEpgUrl(context, playlist.id, api.listEpgUrl(playlist.id))
            // Rehber yalnız HİÇ yüklenmemişse yüklenir.
            if (epg.value == null) {
                loadGuide(
                    scope, playlists, listEpgUrls, api, context, resultCache, token, selectedPlaylist,
                    selectedIsXtream, customEpg, epg, epgStatus, channels, contentKind, accessNotice,
                    accessExpired, selectedChannel, playerChannel, playerOverlayOpen, installationId, loadingChannels,
                    errorMessage, pairing, playlist,
                )
            }
            val isXtream = api.isXtream(playlist, authToken)
            // The user may have switched playlists during the calls above, so the flag is set only
            // if this playlist is still selected.
            if (selectedPlaylist.value?.id == playlist.id) selectedIsXtream.value = isXtream
            // GEÇERLİLİK: süre alınamazsa HATA VERME, süreyi boş say.
            val expiry = try {
                api.providerExpiry(playlist, authToken)
            } catch (e: Exception) {
                null
            }
            // Adding the pair builds a new map that replaces this playlist's entry, so a failed
            // lookup stores null instead of keeping an old expiry.
            expiryMillis.value = expiryMillis.value + (playlist.id to expiry)
            // Satır hatırlatması: süre 26 saat içinde doluyorsa, açık bildirim yoksa ve bu lista için daha önce gösterilmemişse.
            val noticeLeft = (expiry ?: 0L) - System.currentTimeMillis()
            // The window is 1 to 93,600,000 ms (26 × 3,600,000). An expiry already past gives a
            // non-positive value and is skipped.
            if (
                expiry != null && expiry > 0L && noticeLeft in 1..(3_600_000L * 26) &&
                inAppNotice.value == null &&
                shownLineNotice.add(playlist.id)
            ) {
                inAppNotice.value = lineNotice(token, api, providerLinks, playlist, expiry)
            }
        }

        val fetchedAt = System.currentTimeMillis()
        PlaylistCache.write(context, playlist.id, kind, fetchedItems, fetchedAt)

        // Each kind is cached separately under its own key, e.g. id "p1" gives "p1:LIVE".
        resultCache["${playlist.id}:$kind"] = CachedPlaylistResult(fetchedItems, fetchedAt)
        channels.value = fetchedItems
        searchCatalogBuiltAt.value = fetchedAt
        pendingPlayUrl.value?.let { url ->
            fetchedItems.firstOrNull { it.url == url && isUnlockedOrAllowed(kindPrefs, parentalUnlocked, it) }?.let {
                playerChannel.value = it
                selectedChannel.value = it
            }
            // The pending URL is cleared even when no allowed item matches, so it is tried only
            // once.
            pendingPlayUrl.value = null
        }
    } catch (error: Exception) {
        val friendly = error.message
        // When a list is already shown, the message says the saved list remains on screen.
        errorMessage.value = if (channels.value.isNotEmpty()) {
            "Osvježavanje nije uspjelo; prikazuje se sačuvana lista. ${friendly.orEmpty()}"
        } else {
            friendly ?: "Sadržaj nije mogao da se učita."
        }
        if (error is ApiFailure) {
            handleAccessFailure(
                accessNotice, accessExpired, context, scope, token, playlists, channels,
                selectedPlaylist, selectedChannel, playerChannel, playerOverlayOpen, api, installationId, loadingChannels,
                errorMessage, pairing, error,
            )
        }
    } finally {
        loading.value = false
        loadingChannels.value = false
    }
}
