@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hidden groups are refused even when unlocked; a locked group passes only while unlocked, and any
 * other group always passes.
 */
internal fun isUnlockedOrAllowed(prefs: KindPrefs, unlocked: MutableState<Boolean>, channel: TvChannel): Boolean = !prefs.isHidden(channel.group) && (isUnlocked(unlocked) || !prefs.isLocked(channel.group))

fun checkForUpdate(
    scope: CoroutineScope,
    updateCheckedAt: MutableState<Long>,
    context: Context,
    api: NorApi,
    pendingUpdate: MutableState<PendingAppUpdate?>,
    updateMessage: MutableState<String>,
    toast: MutableState<String?>,
    toastStamp: MutableState<Long>,
    availableRelease: MutableState<TvAppRelease?>,
    updatePrompt: MutableState<Boolean>,
    updatePromptShown: MutableState<Boolean>,
    manual: Boolean
) {
    // The check time is recorded before the coroutine starts, so it is updated even when the
    // request later fails.
    setUpdateCheckedAt(updateCheckedAt, System.currentTimeMillis())
    scope.launch {
        // The pending download is read from the store on each check, and the state is refreshed
        // before the network call.
        val pending = AppUpdateStore.pending(context)
        setPendingUpdate(pendingUpdate, pending)
        try {
            val release = api.latestAppRelease()
            // Clears any earlier error text once a release query succeeds, including a null
            // result.
            setUpdateMessage(updateMessage, "")
            // 30 is the version code of this build.
            if (release != null && release.versionCode > 30) {
                // A release whose version code matches the pending download is not offered again,
                // but the prompt is still raised.
                if (pending == null || pending.versionCode != release.versionCode) setAvailableRelease(availableRelease, release)
                setUpdatePrompt(updatePrompt, true)
                setUpdatePromptShown(updatePromptShown, true)
            } else if (manual) {
                // Only a manual check reports an up-to-date app; automatic checks stay silent.
                setUpdateMessage(updateMessage, "Imate najnoviju verziju 1.9.2.")
                setToast(toast, getUpdateMessage(updateMessage))
                // The stamp is refreshed on every toast, even when the text repeats.
                setToastStamp(toastStamp, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // The error text is stored on every failure, but only a manual check turns it into a
            // toast.
            setUpdateMessage(updateMessage, e.message ?: "Provjera ažuriranja nije uspjela.")
            if (manual) {
                setToast(toast, getUpdateMessage(updateMessage))
                setToastStamp(toastStamp, System.currentTimeMillis())
            }
        }
    }
}

fun expireDeviceSession(
    context: Context,
    scope: CoroutineScope,
    pairingError: MutableState<String?>,
    playlists: MutableState<List<TvPlaylist>>,
    channels: MutableState<List<TvChannel>>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    playingChannel: MutableState<TvChannel?>,
    currentChannel: MutableState<TvChannel?>,
    ready: MutableState<Boolean>,
    api: NorApi,
    installationId: String,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    pairing: MutableState<Pairing?>
) {
    // The token and the in-memory lists are cleared at once, so the UI drops the old session
    // before the cache is wiped.
    TokenStore.clear(context)
    setPairingError(pairingError, null); setPlaylists(playlists, emptyList()); setChannels(channels, emptyList()); setSelectedPlaylist(selectedPlaylist, null); setPlayingChannel(playingChannel, null); setCurrentChannel(currentChannel, null); setReady(ready, false)
    scope.launch {
        // The cache is cleared before pairing starts, in the same coroutine, so the new pairing
        // never sees the old playlists.
        PlaylistCache.clear(context)
        startPairing(scope, api, installationId, loading, errorMessage, pairing)
    }
}

fun handleAccessFailure(
    accessMessage: MutableState<String?>,
    accessDenied: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    pairingError: MutableState<String?>,
    playlists: MutableState<List<TvPlaylist>>,
    channels: MutableState<List<TvChannel>>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    playingChannel: MutableState<TvChannel?>,
    currentChannel: MutableState<TvChannel?>,
    ready: MutableState<Boolean>,
    api: NorApi,
    installationId: String,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    pairing: MutableState<Pairing?>,
    error: Exception
): Boolean {
    // Errors that are not ApiFailure have no status and fall through to the unhandled branch.
    val status = (error as? ApiFailure)?.statusCode
    when (status) {
        401, 403 -> {
            // Access was revoked: drop the session and start pairing again.
            setAccessMessage(accessMessage, "Pristup uklonjen. Povežite TV ponovo skeniranjem QR koda."); setAccessDenied(accessDenied, false)
            expireDeviceSession(context, scope, pairingError, playlists, channels, selectedPlaylist, playingChannel, currentChannel, ready, api, installationId, loading, errorMessage, pairing)
        }
        // A 402 keeps the session and only blocks playback.
        402 -> { setAccessDenied(accessDenied, true); setPlayingChannel(playingChannel, null) }
        else -> return false
    }
    // True means the error was consumed here; on false the caller must handle it.
    return true
}

fun installPendingUpdate(
    context: Context,
    availableRelease: MutableState<TvAppRelease?>,
    scope: CoroutineScope,
    updateStarted: MutableState<Boolean>,
    api: NorApi,
    updateStage: MutableState<String>,
    updateFraction: MutableState<Float?>,
    pendingUpdate: MutableState<PendingAppUpdate?>,
    updateMessage: MutableState<String>,
    toast: MutableState<String?>,
    toastStamp: MutableState<Long>
) {
    // The store, not the state, decides whether a downloaded package exists.
    val pending = AppUpdateStore.pending(context)
    if (pending == null) {
        // With nothing downloaded but a known release, runUpdate fetches it; otherwise the stale
        // pending state is cleared.
        if (getAvailableRelease(availableRelease) != null) {
            runUpdate(scope, updateStarted, context, api, availableRelease, updateStage, updateFraction, pendingUpdate, updateMessage, toast, toastStamp)
        } else {
            setPendingUpdate(pendingUpdate, null)
            setUpdateMessage(updateMessage, "Ažuriranje više nije dostupno.")
        }
        return
    }
    // When no install permission is needed, runUpdate handles the install instead of the system
    // installer request.
    if (!AppUpdateStore.needsInstallPermission(context)) {
        runUpdate(scope, updateStarted, context, api, availableRelease, updateStage, updateFraction, pendingUpdate, updateMessage, toast, toastStamp)
        return
    }
    try {
        AppUpdateStore.requestInstall(context, pending)
        // canRequestPackageInstalls exists only from Android O, so older devices always get the
        // confirm-dialog text. After requesting the install, the text says whether the user must
        // still allow this source.
        setUpdateMessage(updateMessage, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            "Dozvolite instaliranje aplikacija iz ovog izvora, vratite se u NOR IPTV i izaberite Instaliraj."
        } else {
            "Potvrdite instalaciju u Android prozoru koji se otvorio."
        })
    } catch (error: ActivityNotFoundException) {
        // This catch must stay before the general Exception catch, since ActivityNotFoundException
        // is a subclass.
        setUpdateMessage(updateMessage, "Android instalater nije dostupan na ovom uređaju.")
    } catch (error: Exception) {
        setUpdateMessage(updateMessage, error.message ?: "Ažuriranje nije moglo da se pokrene.")
    }
}

fun jumpToNumber(
    list: List<TvChannel>,
    lastChannel: MutableState<TvChannel?>,
    currentChannel: MutableState<TvChannel?>,
    playingChannel: MutableState<TvChannel?>,
    categoryFilter: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    number: Int
) {
    // Number 0 jumps back to the last channel.
    if (number == 0) {
        val last = getLastChannel(lastChannel) ?: return
        // The last channel is matched by URL, so it is found in a reloaded list whose objects
        // differ.
        val found = list.firstOrNull { it.url == last.url } ?: return
        setCurrentChannel(currentChannel, found)
        // Playback follows the jump only when something is already playing; otherwise only the
        // focus moves.
        if (getPlayingChannel(playingChannel) != null) setPlayingChannel(playingChannel, found)
    } else {
        // With duplicate numbers the first match wins; an unknown number does nothing and leaves
        // the filter and search as they are.
        val found = list.firstOrNull { it.number == number } ?: return
        // Only numbered jumps reset the category to "Sve" and close search; the jump back to the
        // last channel leaves both.
        setCategoryFilter(categoryFilter, "Sve"); setSearchOpen(searchOpen, false)
        setCurrentChannel(currentChannel, found)
        if (getPlayingChannel(playingChannel) != null) setPlayingChannel(playingChannel, found)
    }
}

fun getChannels(state: MutableState<List<TvChannel>>): List<TvChannel> = state.value;

fun isUnlocked(state: MutableState<Boolean>): Boolean = state.value;

fun setCategoryFilter(state: MutableState<String>, value: String) { state.value = value };

fun getPlayingChannel(state: MutableState<TvChannel?>): TvChannel? = state.value;

fun setPlayingChannel(state: MutableState<TvChannel?>, value: TvChannel?) { state.value = value };

fun setCurrentChannel(state: MutableState<TvChannel?>, value: TvChannel?) { state.value = value };

fun setPairingError(state: MutableState<String?>, value: String?) { state.value = value };

fun setPlaylists(state: MutableState<List<TvPlaylist>>, value: List<TvPlaylist>) { state.value = value };

fun setReady(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun setAccessMessage(state: MutableState<String?>, value: String?) { state.value = value };

fun setAccessDenied(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getUpdateMessage(state: MutableState<String>): String = state.value;

fun setUpdateMessage(state: MutableState<String>, value: String) { state.value = value };

fun setUpdateCheckedAt(state: MutableState<Long>, value: Long) { state.value = value };

fun setPendingUpdate(state: MutableState<PendingAppUpdate?>, value: PendingAppUpdate?) { state.value = value };

fun getAvailableRelease(state: MutableState<TvAppRelease?>): TvAppRelease? = state.value;

fun setAvailableRelease(state: MutableState<TvAppRelease?>, value: TvAppRelease?) { state.value = value };

fun setUpdatePrompt(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun setUpdatePromptShown(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getSelectedGroup(state: MutableState<String>): String = state.value;

fun setSelectedGroup(state: MutableState<String>, value: String) { state.value = value };

fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value;

fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getInfoChannel(state: MutableState<TvChannel?>): TvChannel? = state.value;

fun setInfoChannel(state: MutableState<TvChannel?>, value: TvChannel?) { state.value = value };

fun isGuideOpen(state: MutableState<Boolean>): Boolean = state.value;

fun setChannels(state: MutableState<List<TvChannel>>, value: List<TvChannel>) { state.value = value };

fun setGuideOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getSelectedProgram(state: MutableState<TvProgram?>): TvProgram? = state.value;

fun setSelectedProgram(state: MutableState<TvProgram?>, value: TvProgram?) { state.value = value };

private fun getSearchQuery(state: MutableState<String>): String = state.value;

fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value };

fun getNumberInput(state: MutableState<String>): String = state.value;

fun setNumberInput(state: MutableState<String>, value: String) { state.value = value };

fun getNumberInputStamp(state: MutableState<Long>): Long = state.value;

private fun setNumberInputStamp(state: MutableState<Long>, value: Long) { state.value = value };

private fun getPreviewChannel(state: MutableState<TvChannel?>): TvChannel? = state.value;

private fun setPreviewChannel(state: MutableState<TvChannel?>, value: TvChannel?) { state.value = value };

private fun getLastChannel(state: MutableState<TvChannel?>): TvChannel? = state.value;

private fun setLastChannel(state: MutableState<TvChannel?>, value: TvChannel?) { state.value = value };

fun getSelectedPlaylist(state: MutableState<TvPlaylist?>): TvPlaylist? = state.value;

fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value;

fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value;

fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value };

private fun getStatusText(state: MutableState<String>): String = state.value;

private fun setStatusText(state: MutableState<String>, value: String) { state.value = value };

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value;

fun setSelectedPlaylist(state: MutableState<TvPlaylist?>, value: TvPlaylist?) { state.value = value };

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getPairingCode(state: MutableState<String>): String = state.value;

private fun setPairingCode(state: MutableState<String>, value: String) { state.value = value };

fun getPairingUrl(state: MutableState<String>): String = state.value;

fun setPairingUrl(state: MutableState<String>, value: String) { state.value = value };

fun getDeviceStamp(state: MutableState<Long?>): Long? = state.value;

fun setDeviceStamp(state: MutableState<Long?>, value: Long?) { state.value = value };

private fun isLiveOnly(state: MutableState<Boolean>): Boolean = state.value;

private fun setLiveOnly(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getWatchPositions(state: MutableState<Map<String, Long>>): Map<String, Long> = state.value;

private fun setWatchPositions(state: MutableState<Map<String, Long>>, value: Map<String, Long>) { state.value = value };

fun getNotice(state: MutableState<NoticeData?>): NoticeData? = state.value;

fun setNotice(state: MutableState<NoticeData?>, value: NoticeData?) { state.value = value };

fun getContentKind(state: MutableState<TvContentKind>): TvContentKind = state.value;

fun getNoticeText(state: MutableState<String>): String = state.value;

private fun setNoticeText(state: MutableState<String>, value: String) { state.value = value };

private fun getProviderLinks(state: MutableState<List<ProviderLink>>): List<ProviderLink> = state.value;

private fun setProviderLinks(state: MutableState<List<ProviderLink>>, value: List<ProviderLink>) { state.value = value };

private fun getUpdateAvailable(state: MutableState<Boolean>): Boolean = state.value;

private fun setContentKind(state: MutableState<TvContentKind>, value: TvContentKind) { state.value = value };

private fun setUpdateAvailable(state: MutableState<Boolean>, value: Boolean) { state.value = value };

private fun getProviderActive(state: MutableState<Boolean>): Boolean = state.value;

private fun setProviderActive(state: MutableState<Boolean>, value: Boolean) { state.value = value };

fun getItemInfo(state: MutableState<ItemInfo?>): ItemInfo? = state.value;

private fun setItemInfo(state: MutableState<ItemInfo?>, value: ItemInfo?) { state.value = value };

private fun getFavoriteKeys(state: MutableState<List<String>>): List<String> = state.value;

private fun setFavoriteKeys(state: MutableState<List<String>>, value: List<String>) { state.value = value };

fun getToast(state: MutableState<String?>): String? = state.value;

fun setToast(state: MutableState<String?>, value: String?) { state.value = value };

private fun getToastStamp(state: MutableState<Long>): Long = state.value;

fun setToastStamp(state: MutableState<Long>, value: Long) { state.value = value };

// Adds or removes the channel's key from the favorites, saves them and shows a toast.
internal fun toggleFavorite(context: Context, favoriteKeys: MutableState<List<String>>, toast: MutableState<String?>, toastStamp: MutableState<Long>, key: String, item: TvChannel) {
    // Membership is read once, before the change, and drives both the update and the toast text.
    val contains = getFavoriteKeys(favoriteKeys).contains(key)
    val list = getFavoriteKeys(favoriteKeys)
    // A key is added only when absent, so the list holds no duplicates. Removal drops the first
    // occurrence.
    setFavoriteKeys(favoriteKeys, if (!contains) list + key else list - key)
    // The updated list is saved on every toggle.
    PlaylistCache.setFavorites(context, getFavoriteKeys(favoriteKeys))
    setToast(toast, (if (!contains) "★ Dodano u favorite: " else "Uklonjeno iz favorita: ") + item.name)
    setToastStamp(toastStamp, System.currentTimeMillis())
}

/**
 * Each move is saved at once and shows no toast.
 */
internal fun moveFavorite(context: Context, favoriteKeys: MutableState<List<String>>, key: String, delta: Int) {
    setFavoriteKeys(favoriteKeys, FavoritesState.moved(getFavoriteKeys(favoriteKeys), key, delta))
    PlaylistCache.setFavorites(context, getFavoriteKeys(favoriteKeys))
}
