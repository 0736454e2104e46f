package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Reports all channel categories (groups) of the selected list, except "Sve".
 * The same set is not reported again for the same list and content kind.
 *
 * Errors are skipped silently.
 */
suspend fun reportChannelGroups(
    reportedGroups: HashMap<String, Int>,
    api: NorApi,
    selectedPlaylist: MutableState<TvPlaylist?>,
    token: MutableState<String?>,
    seriesParent: MutableState<TvChannel?>,
    channels: MutableState<List<TvChannel>>,
    contentKind: MutableState<TvContentKind>,
) {
    val playlist = selectedPlaylist.value ?: return
    val authToken = token.value ?: return
    // Nothing is reported while a series is open.
    if (seriesParent.value != null) return
    if (channels.value.isEmpty()) return
    val names =
        channels.value
            .asSequence()
            .map { it.group }
            .filter { it != "Sve" }
            .distinct()
            .sorted()
            .toList()
    // Names are distinct and sorted, so the same set gives the same hash whatever the channel
    // order.
    val key = "${playlist.id}:" + contentKind.value
    val hash = names.hashCode()
    if (reportedGroups[key] == hash) return
    delay(1500)
    try {
        api.reportCategories(playlist.id, contentKind.value, names, authToken)
        // The hash is stored only after a successful call, so a failed report is sent again on the
        // next call.
        reportedGroups[key] = hash
    } catch (e: Exception) {
        return
    }
}
