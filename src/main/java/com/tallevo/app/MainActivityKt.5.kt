@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun getLong19(state: MutableState<Long?>): Long? = state.value

internal fun getCategoryPrefs190(state: MutableState<CategoryPrefs?>): CategoryPrefs? = state.value

private fun setCategoryPrefs191(state: MutableState<CategoryPrefs?>, prefs: CategoryPrefs?) {
    state.value = prefs
}

private fun getBoolean193(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean194(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getString196(state: MutableState<String?>): String? = state.value

internal fun setString197(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLong20(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun channelGroup(channel: TvChannel) = channel.group

// A group counts when it is locked and not hidden.
private fun isLockedVisible(prefs: KindPrefs, group: String): Boolean =
    prefs.isLocked(group) && !prefs.isHidden(group)

private fun selectGroup(state: MutableState<String?>, group: String) {
    setString197(state, group)
}

internal fun getStringSet209(state: MutableState<Set<String>>): Set<String> = state.value

internal fun setStringSet210(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun ignoreStreamProblem(problem: StreamProblem) {
}

internal fun DisposableEffectScope.playerListenerEffect(
    player: ExoPlayer,
    ui: PlaybackUi,
    retries: IntArray,
    state: State<Boolean>,
    scope: CoroutineScope,
    state1: MutableState<(StreamProblem) -> Unit>,
    state2: MutableState<Set<String>>
): DisposableEffectResult {
    // The listener holds the retry counter and the states it is given. A fresh listener is made
    // each time the effect runs.
    val listener = PlaybackListener(ui, retries, state, player, scope, state1, state2)
    player.addListener(listener)
    // Detaching on dispose stops an old listener from reacting to a player the screen has moved
    // away from.
    return onDispose { player.removeListener(listener) }
}

private fun noOp() {
}

internal fun getChannel22(state: MutableState<TvChannel?>): TvChannel? = state.value

internal fun DisposableEffectScope.lifecyclePlaybackEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    state: State<Boolean>,
    state1: State<Long>,
    state2: MutableState<() -> Unit>,
    retries: IntArray,
    ui: PlaybackUi
): DisposableEffectResult {
    // Stays local to this effect, so the flag resets whenever the effect is disposed and rerun
    // with new keys.
    var resumeOnStart = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // Playback resumes on start only if it was set to play and had an item loaded when
                // the activity stopped. A paused player or an empty one stays idle when the
                // activity returns.
                resumeOnStart = player.playWhenReady && player.currentMediaItem != null
                // Pausing comes before the optional stop, so the player is paused even when it is
                // not stopped.
                player.playWhenReady = false
                // When this flag is set, the player also releases its stream. Otherwise it keeps
                // its place and only pauses.
                if (state.value) {
                    player.stop()
                }
            }
            Lifecycle.Event.ON_START -> {
                if (resumeOnStart) {
                    // The flag is cleared before retrying, so a later start with no stop between
                    // them will not retry a second time.
                    resumeOnStart = false
                    retryPlayback(retries, ui, state, player)
                }
                // More than 20 minutes since the stored time.
                if (System.currentTimeMillis() - state1.value > 1200000L) {
                    state2.value()
                }
            }
            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps the effect from piling up observers that would pause
    // and retry the same player more than once.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

internal fun setChannel23(state: MutableState<TvChannel?>, channel: TvChannel?) {
    state.value = channel
}

internal fun runUpdateCheck(
    scope: CoroutineScope,
    state: MutableState<Long>,
    context: Context,
    api: NorApi,
    state1: MutableState<PendingAppUpdate?>,
    state2: MutableState<String>,
    state3: MutableState<String?>,
    state4: MutableState<Long>,
    state5: MutableState<TvAppRelease?>,
    state6: MutableState<Boolean>,
    state7: MutableState<Boolean>
) {
    checkForUpdate(scope, state, context, api, state1, state2, state3, state4, state5, state6, state7, false)
}

internal fun reportProblem(
    channel: TvChannel,
    player: ExoPlayer,
    scope: CoroutineScope,
    state: MutableState<String?>,
    state1: MutableState<Boolean>,
    api: NorApi,
    problem: StreamProblem
) {
    val baseUrl = getString4(state)
    // Reports are sent only when this flag is on and a base URL is known. Otherwise nothing is
    // sent.
    if (getBoolean151(state1) && baseUrl != null) {
        // Falls back to an empty string when no item or URI is loaded, so the report is still sent
        // without a failed URL.
        val failedUrl = player.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
        // The report is launched and not awaited, and its result is ignored.
        scope.launch { api.reportStreamProblem(baseUrl, problem, channel, failedUrl) }
    }
}

internal fun getChannel25(state: MutableState<TvChannel?>): TvChannel? = state.value

internal fun closeOverlayOrChannel(state: MutableState<Boolean>, state1: MutableState<TvChannel?>) {
    // The first back press closes the overlay. Only a press with no overlay open clears the
    // channel.
    if (getBoolean28(state)) {
        setBoolean29(state, false)
    } else {
        setChannel23(state1, null)
    }
}

private fun turnOn71(state: MutableState<Boolean>) {
    setBoolean71(state, true)
}

internal fun setChannel26(state: MutableState<TvChannel?>, channel: TvChannel?) {
    state.value = channel
}

internal fun openSeries(
    selectedPlaylist: MutableState<TvPlaylist?>,
    scope: CoroutineScope,
    token: MutableState<String?>,
    api: NorApi,
    context: Context,
    categories: MutableState<CategoryPrefs>,
    playlists: MutableState<List<TvPlaylist>>,
    memoryLists: HashMap<String, CachedPlaylistResult>,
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
    providerLinks: MutableState<List<ProviderLink>>
) {
    val playlist = getPlaylist13(selectedPlaylist)
    // Does nothing when no playlist is selected.
    if (playlist != null) {
        openContent(
            scope, token, api, context, categories, playlists, memoryLists, selectedPlaylist, guide, isXtreamList, contentKind,
            seriesParent, archiveOnly, previewChannel, playerOverlayOpen, selectedGroup, searchQuery, channels, refreshedAt, error, loading, listEpgUrls,
            customEpg, epgStatus, accessNotice, accessExpired, playing, installationId, pairing, pendingResumeUrl, kindPrefs, parentalUnlocked, autoRefreshHours, warnedLines,
            refreshing, providerExpiry, expiryNotice, providerLinks, playlist, TvContentKind.SERIES
        )
    }
}

private fun turnOff41(state: MutableState<Boolean>) {
    setBoolean41(state, false)
}

private fun turnOff71(state: MutableState<Boolean>) {
    setBoolean71(state, false)
}

private fun clearString197(state: MutableState<String?>) {
    setString197(state, null)
}

private fun clearNotice158(state: MutableState<NoticeData?>) {
    setData158(state, null)
}

private fun turnOff50(state: MutableState<Boolean>) {
    setBoolean50(state, false)
}

private fun noOpAlt() {
}

internal fun getBoolean28(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getPairing31(state: MutableState<Pairing?>): Pairing? = state.value

private fun setPairing32(state: MutableState<Pairing?>, pairing: Pairing?) {
    state.value = pairing
}

internal fun getBoolean34(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolean35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getBoolean37(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolean38(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getString4(state: MutableState<String?>): String? = state.value

private fun getPlaylist13(state: MutableState<TvPlaylist?>): TvPlaylist? = state.value

private fun getBoolean151(state: MutableState<Boolean>): Boolean = state.value

private fun setData158(state: MutableState<NoticeData?>, data: NoticeData?) {
    state.value = data
}

private fun getLinks163(state: MutableState<List<ProviderLink>>): List<ProviderLink> = state.value

internal fun getBoolean40(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getInt43(state: MutableState<Int>): Int = state.value

internal fun setInt44(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun getUpdate46(state: MutableState<PendingAppUpdate?>): PendingAppUpdate? = state.value

internal fun setUpdate47(state: MutableState<PendingAppUpdate?>, update: PendingAppUpdate?) {
    state.value = update
}

internal fun getBoolean49(state: MutableState<Boolean>): Boolean = state.value

private fun setString5(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setBoolean50(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getRelease52(state: MutableState<TvAppRelease?>): TvAppRelease? = state.value

private fun setRelease53(state: MutableState<TvAppRelease?>, release: TvAppRelease?) {
    state.value = release
}

internal fun getString55(state: MutableState<String?>): String? = state.value

internal fun setString56(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getFloat58(state: MutableState<Float?>): Float? = state.value

internal fun setFloat59(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

internal fun getBoolean61(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean62(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getBoolean64(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolean65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getString67(state: MutableState<String?>): String? = state.value

internal fun setString68(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getPlaylists7(state: MutableState<List<TvPlaylist>>): List<TvPlaylist> = state.value

internal fun getBoolean70(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean71(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLong73(state: MutableState<Long>): Long = state.value

private fun setLong74(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun getString76(state: MutableState<String?>): String? = state.value

internal fun setString77(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getString79(state: MutableState<String?>): String? = state.value

private fun setPlaylists8(state: MutableState<List<TvPlaylist>>, list: List<TvPlaylist>) {
    state.value = list
}

internal fun setString80(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getString82(state: MutableState<String?>): String? = state.value

internal fun setString83(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getString85(state: MutableState<String?>): String? = state.value

private fun setString86(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getBoolean88(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean89(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getGuide91(state: MutableState<EpgGuide?>): EpgGuide? = state.value

internal fun setGuide92(state: MutableState<EpgGuide?>, guide: EpgGuide?) {
    state.value = guide
}

internal fun getString94(state: MutableState<String?>): String? = state.value

private fun setString95(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun getStrings97(state: MutableState<List<String>>): List<String> = state.value

private fun setStrings98(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

// Builds the notice shown when a line is about to expire.
internal suspend fun lineNotice(
    state: MutableState<String?>,
    api: NorApi,
    state1: MutableState<List<ProviderLink>>,
    playlist: TvPlaylist,
    expiresAt: Long
): NoticeData {
    val baseUrl = getString4(state)
    // The host is null when no base URL is known or when the lookup throws. Either way the notice
    // is still built.
    val host = if (baseUrl == null) null else runCatching { api.listHost(playlist, baseUrl) }.getOrNull()
    val link = getLinks163(state1).firstOrNull { it.matches(host) }
    // Integer division rounds down, so 90 minutes left gives 1 hour. A time already past becomes
    // 0, which takes the "less than an hour" wording.
    val hours = ((expiresAt - System.currentTimeMillis()) / 3600000L).coerceAtLeast(0L)
    // The date is formatted in the device's default locale and time zone.
    val date = SimpleDateFormat("dd.MM.yyyy. HH:mm", Locale.getDefault()).format(Date(expiresAt))
    // Plural form of "sat" (hour) for the hour count.
    val lastDigit = hours % 10
    // The plural form depends on the last digit, with 11 to 14 as exceptions. For example, 1 and
    // 21 give "sat", 2, 3 and 24 give "sata", and 5, 11, 12 and 25 give "sati".
    val unit = when {
        lastDigit == 1L && hours % 100 != 11L -> "sat"
        // Within 2 to 4 the teens 12 to 14 are already excluded by their last digit, so this inner
        // test only matters for values such as 112.
        lastDigit in 2L..4L -> if (hours % 100 !in 12L..14L) "sata" else "sati"
        else -> "sati"
    }
    return NoticeData(
        "Linija uskoro ističe",
        (if (hours < 1L) {
            "Vaša linija „" + playlist.name + "“ ističe za manje od sat vremena (" + date + ")."
        } else {
            "Vaša linija „" + playlist.name + "“ ističe za " + hours + " " + unit + " (" + date + ")."
        }) + (if (link != null) " Produžite je skeniranjem QR koda." else " Obratite se svom provajderu."),
        link?.url
    )
}
