@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

internal fun liveVisible(
    liveChannels: List<TvChannel>,
    favorites: FavoritesState,
    selectedLiveGroup: MutableState<String>,
    archiveOnly: MutableState<Boolean>,
    searchQuery: MutableState<String>,
): List<TvChannel> {
    val filtered = liveChannels.filter { channel ->
        inGroup(channel, selectedLiveGroup.value, favorites) &&
            (!archiveOnly.value || channel.hasArchive) &&
            (searchQuery.value.isBlank() || channel.name.contains(searchQuery.value.trim(), ignoreCase = true))
    }
    // Only the favorites group uses favorites ordering; other groups keep source order.
    return if (selectedLiveGroup.value == "★ Favoriti") favorites.sorted(filtered) else filtered
}

internal fun loadGuide(
    scope: CoroutineScope,
    playlists: MutableState<List<TvPlaylist>>,
    epgUrls: MutableState<List<String>>,
    api: NorApi,
    context: Context,
    memoryLists: HashMap<String, CachedPlaylistResult>,
    token: MutableState<String?>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    isXtreamList: MutableState<Boolean>,
    customEpg: MutableState<String>,
    guide: MutableState<EpgGuide?>,
    epgStatus: MutableState<String>,
    liveChannels: MutableState<List<TvChannel>>,
    contentKind: MutableState<TvContentKind>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    playingChannel: MutableState<TvChannel?>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    playlistLoading: MutableState<Boolean>,
    playlistError: MutableState<String>,
    pairingStatus: MutableState<Pairing?>,
    list: TvPlaylist,
) {
    val knownSource = playlists.value.firstOrNull { it.id == list.id }
    epgUrls.value = knownSource?.epgUrls ?: emptyList()
    scope.launch {
        try {
            // Without a token nothing is loaded and the status is left unchanged.
            val activeToken = token.value ?: return@launch
            val listUsesXtream = api.isXtream(list, activeToken)
            val selectedAtStart = selectedPlaylist.value
            if (selectedAtStart?.id == list.id) {
                isXtreamList.value = listUsesXtream
            }
            val playlistWithEpg = playlists.value.firstOrNull { it.id == list.id } ?: list
            val preferredEpgUrl = api.listEpgUrl(list.id) ?: PlaylistCache.listEpgUrl(context, list.id)
            val serverEpgUrls = (preferredEpgUrl?.let(::listOf) ?: emptyList()) + (playlistWithEpg.epgUrls ?: emptyList())
            // Device EPG entries may be separated by whitespace, commas or semicolons; entries not
            // starting with "http" are ignored.
            val devicePreferredEpgUrls = customEpg.value.split(Regex("[\\s,;]+")).filter { it.startsWith("http") }
            // Server URLs come before device URLs, and duplicates are loaded only once.
            val urls = (serverEpgUrls + devicePreferredEpgUrls).distinct()
            if (urls.isEmpty()) {
                guide.value = null
                epgStatus.value = "EPG: lista nema vodič (dodajte EPG na playlistportal.example ili u Podešavanjima)"
                return@launch
            }
            val parseKind = TvContentKind.LIVE
            // Prefer the cached live list; fall back to the shown channels only when they are live.
            val channelsForEpg = memoryLists["${list.id}:$parseKind"]?.items
                ?: liveChannels.value.takeIf { contentKind.value == parseKind }
                ?: emptyList()
            // Stays null when no channel list is available.
            val wanted = channelsForEpg.takeIf { it.isNotEmpty() }?.let {
                EpgWanted(
                    it.mapNotNull { channel -> channel.epgId?.lowercase(Locale.ROOT) }.toHashSet(),
                    it.mapTo(HashSet()) { channel -> EpgGuide.normalizeName(channel.name) },
                )
            }
            // With any catch-up channel, 48 hours of past programmes are kept so archive playback
            // has listings; otherwise 3 hours.
            val pastHours = if (channelsForEpg.any { it.catchupMode != null }) 48 else 3
            var merged: EpgGuide? = null
            val errors = mutableListOf<String>()
            urls.forEachIndexed { index, url ->
                epgStatus.value = "EPG: učitavanje ${index + 1}/${urls.size}…"
                try {
                    // Each source merges into the guide built so far; a failing source is recorded
                    // and skipped, so later sources still load.
                    merged = api.loadXmltv(url, merged, wanted, pastHours)
                } catch (sourceError: Exception) {
                    errors += sourceError.message.orEmpty()
                }
            }
            // Null here means every source failed, so the first error message is shown.
            val result = merged ?: run {
                epgStatus.value = "EPG nije učitan: ${errors.firstOrNull().orEmpty()}"
                return@launch
            }
            // The result is applied only if this playlist is still selected when loading finishes;
            // otherwise it is dropped.
            if (selectedPlaylist.value?.id == list.id) {
                guide.value = result
                // Failed sources are subtracted, e.g. 3 URLs with 1 error reports "2/3".
                val loadedSources = urls.size - errors.size
                epgStatus.value =
                    "EPG: ${result.programmeCount} emisija iz $loadedSources/${urls.size} izvora (${formatUpdatedAt(System.currentTimeMillis())})"
            }
        } catch (error: Exception) {
            epgStatus.value = "EPG nije učitan: ${error.message.orEmpty()}"
            // Only API failures carrying a status code go to access handling; other errors only
            // update the status.
            if (error is ApiFailure && error.statusCode != null) {
                handleAccessFailure(
                    accessNotice,
                    accessExpired,
                    context,
                    scope,
                    token,
                    playlists,
                    liveChannels,
                    selectedPlaylist,
                    playingChannel,
                    previewChannel,
                    playerOverlayOpen,
                    api,
                    installationId,
                    playlistLoading,
                    playlistError,
                    pairingStatus,
                    error,
                )
            }
        }
    }
}
