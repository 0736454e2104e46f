/*
 * Builds the Compose screens and state helpers of a TV playlist player: the expired-access and
 * pairing screens, settings, a short programme-guide card, and the player with its video surface
 * and remote-key routing. None of the functions own state; callers pass in MutableState holders,
 * which the code reads and writes, often through one-line get/set wrappers, so any composable
 * reading them recomposes. Opening a list runs through openContent, which resets the screen state
 * and shows cached channels from memory or disk, then starts loadGuide to merge XMLTV sources and
 * refreshContent when the cache is stale. A failure carrying HTTP status 401, 402 or 403 goes to
 * handleAccessFailure, which either marks access as expired or clears the session and restarts
 * pairing. In the player, TvPlayer holds the per-player UI state and hands it to VideoSurface,
 * whose key handler tries handleTvKey and the panel openers before its own movie and channel keys.
 */
@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Build
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The first Row child takes weight 1f, so the message column fills whatever width the QR panel (a
 * fixed 320 dp) leaves. When payUrl is null the QR panel is left out and the message column takes
 * the whole row.
 */
@Composable
internal fun AccessExpiredScreen(payUrl: String?, onRecheck: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 68.dp, vertical = 54.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lijevo: poruka i dugme.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            BrandHeader("Pristup ograničen")
            Text(
                "Pretplata za aplikaciju je istekla.",
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 46.sp,
            )
            // The two texts match the two layouts: with a payment URL the user is told to scan the
            // QR code or open the link; without one the user is told to contact the seller. In
            // both cases the user then presses the recheck button.
            Text(
                if (payUrl != null) "Produžite pretplatu skeniranjem QR koda ili otvorite link ispod koda. " +
                    "Kad je plaćeno, pritisnite Provjeri ponovo."
                else "Obratite se prodavcu aplikacije da produži pristup. Čim bude produžen, " +
                    "pritisnite Provjeri ponovo.",
                color = Muted,
                fontSize = 19.sp,
                lineHeight = 28.sp,
            )

            // Dugme je u lijevoj koloni, pa je vidljivo i bez QR-a.
            FocusButton(
                "Provjeri ponovo",
                onRecheck,
                Modifier.width(280.dp),
            )
        }

        // Desno: QR za plaćanje, samo kad postoji link.
        if (payUrl != null) {
            // PayQr receives the URL as already known to be non-null here, since it sits inside
            // the null check above.
            PayQr(payUrl, Modifier.width(320.dp))
        }
    }
}

// Zajedničko zaglavlje ekrana: brend i podnaslov.
@Composable
internal fun BrandHeader(meta: String) {
    // The 48 dp lime square with a single letter acts as a logo, followed by an 18 dp gap and a
    // two-line title whose second line is the meta text the caller passes, for example
    // "Povezivanje TV-a" on the pairing screen.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(48.dp)
                .background(Lime, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("N", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(18.dp))
        Column {
            Text("NOR IPTV", fontSize = 24.sp,
                 fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text(meta, color = Muted, fontSize = 14.sp)
        }
    }
}

// QR kod za plaćanje s linkom ispod, za telefon.
@Composable
internal fun PayQr(payUrl: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so a width set by the caller (320 dp on the
    // expired screen) fixes the size before the panel background and the 30 dp padding are applied
    // inside it.
    Column(
        modifier.background(Panel, RoundedCornerShape(8.dp)).padding(30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The bitmap is remembered per payUrl, so the QR image is encoded once for each URL and
        // not again on every recomposition. A different URL gives a new key and the bitmap is
        // built again.
        val qrBitmap = remember(payUrl) { createQrBitmap(payUrl) }
        // createQrBitmap may return null; the image is then left out and only the URL text below
        // remains, so the user can still type the link by hand.
        if (qrBitmap != null) {
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = "QR kod za plaćanje",
                modifier = Modifier.size(236.dp).background(Color.White, RectangleShape).padding(10.dp),
            )
        }
        // The raw URL is always shown, with or without a QR image.
        Text(payUrl, color = Paper, fontSize = 14.sp)
    }
}

/**
 * Every button on these screens goes through this function. Only the focused flag is held here;
 * colors and height come entirely from the arguments. For example, primary = true with subtitle =
 * null and compact = true gives a 46 dp lime button with dark text, while any subtitle forces 72
 * dp whatever compact says. When enabled is false the Panel and Muted disabled colors replace the
 * chosen ones.
 */
@Composable
fun FocusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    trailing: String? = null,
    compact: Boolean = false,
    primary: Boolean = false
) {
    // The focus flag is local to each call site and starts false each time the button enters
    // composition. Only onFocusChanged below writes it, so the outline follows the real focus
    // owner rather than a value passed in by the caller.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before border in the chain so the border reads the focus state that this
    // same button reports. The caller's modifier comes first so that its width, or weight in a
    // Row, still applies.
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            // Thicker lime outline while the button holds focus
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Lime else Color(0xFF475563),
                shape = RoundedCornerShape(4.dp)
            )
            .height(if (subtitle == null) (if (compact) 46.dp else 58.dp) else 72.dp),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Lime else PanelRaised,
            contentColor = if (primary) Ink else Paper,
            disabledContainerColor = Panel,
            disabledContentColor = Muted
        )
    ) {
        // weight(1f) inside the Button's row lets the text column take all the space the optional
        // trailing word does not use. That keeps the trailing word pressed against the right edge
        // and makes long titles end in an ellipsis instead of pushing it out.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center, modifier = Modifier.weight(1f)) {
            Text(
                text = text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // When subtitle is present, the 72.dp height set above leaves room for this
            // second line. Without it the button stays at 58.dp (46.dp when compact).
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Muted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // A short state word at the right edge, such as "Izabrano".
        if (trailing != null) Text(trailing, color = if (primary) Ink else Lime, fontSize = 13.sp, maxLines = 1)
    }
}

/**
 * A small square button for the top bars: the symbol on top, a short label below it.
 */
@Composable
fun IconFocusButton(icon: String, label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Because the label is passed as a subtitle, these buttons always take the 72 dp two-line
    // height. The fixed 96 dp width means a long label is cut short with an ellipsis.
    FocusButton(icon, onClick, Modifier.width(96.dp), subtitle = label, enabled = enabled)
}

private fun isSearchActive(state: MutableState<Boolean>) = state.value

private fun setSearchActive(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * The search flag is set to false before the callback runs, so by the time the callback sees the
 * empty query, the state already reads as closed.
 */
private fun clearSearchAndNotify(
    onSearchChange: (String) -> Unit,
    isSearchActive: MutableState<Boolean>
) {
    setSearchActive(isSearchActive, false)
    onSearchChange("")
}

private fun readChannelMap(state: State<Map<String, String>>) = state.value

private fun readQuery(state: MutableState<String>) = state.value

private fun writeQuery(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

// Opens the search field when it is closed and the query is blank; otherwise closes it and clears the query.
private fun toggleSearchOnBlank(
    query: String,
    onQueryChange: (String) -> Unit,
    isSearchActive: MutableState<Boolean>
) {
    // Worked cases: closed with query "  " opens the field and leaves the query alone; open with
    // "abc" closes it and sends ""; closed with "abc" also takes the else branch, so the query is
    // cleared even though the field was already closed.
    if (!isSearchActive(isSearchActive) && query.isBlank()) {
        setSearchActive(isSearchActive, true)
    } else {
        setSearchActive(isSearchActive, false)
        onQueryChange("")
    }
}

/**
 * Each group name is the item key, so the list expects unique group names; Compose lazy lists
 * reject duplicate keys. Using the name as the key also keeps focus and scroll on the same group
 * when the list is rebuilt.
 */
internal fun buildChannelGroupItems(
    groups: List<String>,
    rules: CategoryRules?,
    selectedGroup: String,
    refreshing: Boolean,
    onGroupSelected: (String) -> Unit,
    scope: LazyListScope
) {
    scope.items(
        count = groups.size,
        key = { index -> groups[index] },
        itemContent = liveChannelGroupContent(groups, rules, selectedGroup, refreshing, onGroupSelected)
    )
}

/**
 * The returned lambda captures the list and the selection values current at the time of the call.
 * Each call to buildChannelGroupItems therefore makes a fresh item-content lambda that renders row
 * `index` through LiveChannelGroupItem.
 */
private fun liveChannelGroupContent(
    groups: List<String>,
    rules: CategoryRules?,
    selectedGroup: String,
    refreshing: Boolean,
    onGroupSelected: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit =
    { index -> LiveChannelGroupItem(groups, index, rules, selectedGroup, refreshing, onGroupSelected) }

/**
 * Grid items are keyed by group, name and URL together, so the same stream under two groups or
 * names stays two separate items.
 */
internal fun buildChannelGrid(
    channels: List<TvChannel>,
    selected: TvChannel?,
    onClick: (TvChannel) -> Unit,
    focusRequester: FocusRequester,
    scope: LazyGridScope
) {
    scope.items(
        count = channels.size,
        key = { index -> channelGridKey(channels, index) },
        itemContent = liveChannelGridContent(channels, selected, onClick, focusRequester)
    )
}

private fun liveChannelGridContent(
    channels: List<TvChannel>,
    selected: TvChannel?,
    onClick: (TvChannel) -> Unit,
    focusRequester: FocusRequester
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index -> LiveChannelGridItem(channels, index, selected, onClick, focusRequester) }

private fun channelGridKey(
    channels: List<TvChannel>,
    index: Int
) = channels[index].let { "${it.group}:${it.name}:${it.url}" }

/**
 * The lazy list is keyed the same way as the grid. All screen state is captured once per call and
 * passed to LiveChannelRow for each index. A change in any argument, such as minuteTick, means the
 * caller builds a new content lambda.
 */
internal fun buildChannelList(
    visibleItems: List<TvChannel>,
    selected: TvChannel?,
    guide: EpgGuide?,
    minuteTick: Long,
    selectedGroup: String,
    favoritesState: FavoritesState?,
    focusRequester: FocusRequester,
    tvKind: TvContentKind,
    onClick: (TvChannel) -> Unit,
    programmeMatches: State<Map<String, String>>,
    movingUrl: MutableState<String?>,
    scope: LazyListScope
) {
    // The key lambda indexes into visibleItems on each lookup, so it relies on the item count
    // passed just above being the size of the same list.
    scope.items(
        count = visibleItems.size,
        key = { channelItemKey(visibleItems[it].group, visibleItems[it].name, visibleItems[it].url) },
        itemContent = liveChannelListContent(
            visibleItems = visibleItems,
            selected = selected,
            guide = guide,
            minuteTick = minuteTick,
            selectedGroup = selectedGroup,
            favoritesState = favoritesState,
            focusRequester = focusRequester,
            tvKind = tvKind,
            onClick = onClick,
            programmeMatches = programmeMatches,
            movingUrl = movingUrl
        )
    )
}

/**
 * Only the index changes from item to item; all the other arguments are shared by every row
 * created from this lambda.
 */
private fun liveChannelListContent(
    visibleItems: List<TvChannel>,
    selected: TvChannel?,
    guide: EpgGuide?,
    minuteTick: Long,
    selectedGroup: String,
    favoritesState: FavoritesState?,
    focusRequester: FocusRequester,
    tvKind: TvContentKind,
    onClick: (TvChannel) -> Unit,
    programmeMatches: State<Map<String, String>>,
    movingUrl: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    LiveChannelRow(
        visibleItems, index, selected, guide, minuteTick, selectedGroup, favoritesState, focusRequester,
        tvKind, onClick, programmeMatches, movingUrl,
    )
}

/**
 * Joining with ':' gives the string form of the group-name-URL identity used for list keys.
 */
private fun channelItemKey(
    group: String,
    name: String,
    url: String
) = "$group:$name:$url"

/**
 * The built-in controller is turned off because this player draws its own overlays and handles the
 * remote keys in Compose. Black shutter and background keep the area black until the first video
 * frame is drawn.
 */
@UnstableApi
private fun createPlayerView(
    player: ExoPlayer,
    viewContext: Context
) = PlayerView(viewContext).apply {
    useController = false
    setShutterBackgroundColor(android.graphics.Color.BLACK)
    setBackgroundColor(android.graphics.Color.BLACK)
    this.player = player
}

/**
 * Assigning the player property attaches the player to the view; assigning it again with a
 * different ExoPlayer moves the video output to that player.
 */
private fun bindPlayer(
    player: ExoPlayer,
    playerView: PlayerView
) {
    playerView.player = player
}

/**
 * The callback receives the channel exactly as passed.
 */
private fun selectChannel(
    onChannelPicked: (TvChannel) -> Unit,
    channel: TvChannel
) {
    onChannelPicked(channel)
}

@UnstableApi
private fun createPlayerViewForChannel(
    player: ExoPlayer,
    viewContext: Context
) = PlayerView(viewContext).apply {
    useController = false
    setShutterBackgroundColor(android.graphics.Color.BLACK)
    setBackgroundColor(android.graphics.Color.BLACK)
    this.player = player
}

private fun bindPlayerForChannel(
    player: ExoPlayer,
    playerView: PlayerView
) {
    playerView.player = player
}

/**
 * Truth table: a hidden group is always refused, even when parental lock is off; a locked, visible
 * group passes only while unlocked is true; a group that is neither locked nor hidden always
 * passes. The `unlocked` state is read through isUnlocked each call, so the result follows the
 * current unlock state.
 */
internal fun isUnlockedOrAllowed(prefs: KindPrefs, unlocked: MutableState<Boolean>, channel: TvChannel): Boolean = !prefs.isHidden(channel.group) && (isUnlocked(unlocked) || !prefs.isLocked(channel.group))

/**
 * Checks for a newer build and records what it found in the caller's states. A newer versionCode
 * sets the prompt flags and, unless a download of that same version is already pending, exposes
 * the release for download. Example: installed 10, server 12, pending 12 leaves availableRelease
 * alone but still raises the prompt; pending 11 replaces it with release 12. When the build is
 * current or the check fails, only a manual check shows a toast.
 */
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
    // The check time is written synchronously before the coroutine starts, so anything reading
    // updateCheckedAt sees the new time while the request is still in flight.
    setUpdateCheckedAt(updateCheckedAt, System.currentTimeMillis())
    scope.launch {
        // The pending download is read first and put into state before the network call, so the
        // install button can appear even if the release request then fails.
        val pending = AppUpdateStore.pending(context)
        setPendingUpdate(pendingUpdate, pending)
        try {
            val release = api.latestAppRelease()
            // A successful response clears any earlier error text before the result is checked.
            setUpdateMessage(updateMessage, "")
            // Only a strictly higher versionCode counts; an equal or lower server version takes
            // the up-to-date path.
            if (release != null && release.versionCode > BuildConfig.VERSION_CODE) {
                // When the pending download is already this version, availableRelease is not set,
                // so the existing file is installed instead of being downloaded again.
                if (pending == null || pending.versionCode != release.versionCode) setAvailableRelease(availableRelease, release)
                setUpdatePrompt(updatePrompt, true)
                setUpdatePromptShown(updatePromptShown, true)
            } else if (manual) {
                setUpdateMessage(updateMessage, "Imate najnoviju verziju 1.9.2.")
                // The toast text is read back from updateMessage, so the toast and the settings
                // status show the same string.
                setToast(toast, getUpdateMessage(updateMessage))
                // A fresh stamp on every toast means that the same message shown twice in a row
                // still reads as a new toast to anything keyed on the stamp.
                setToastStamp(toastStamp, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // The exception message is kept when present; a message-less exception gets the
            // generic failure text.
            setUpdateMessage(updateMessage, e.message ?: "Provjera ažuriranja nije uspjela.")
            // Automatic checks fail quietly; only the status string changes.
            if (manual) {
                setToast(toast, getUpdateMessage(updateMessage))
                setToastStamp(toastStamp, System.currentTimeMillis())
            }
        }
    }
}

/**
 * Ends the device session: the stored token is removed at once and the list, channel and playback
 * states are reset in one pass. Clearing the playlist cache and starting a new pairing then run
 * together on one coroutine, so pairing starts only once the cache is cleared.
 */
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
    // The token is removed before anything else, so code that runs afterwards cannot find a token
    // and reuse it.
    TokenStore.clear(context)
    // ready goes to false last in this sequence of writes, after playlists, channels, the selected
    // list and both channel slots have been emptied.
    setPairingError(pairingError, null); setPlaylists(playlists, emptyList()); setChannels(channels, emptyList()); setSelectedPlaylist(selectedPlaylist, null); setPlayingChannel(playingChannel, null); setCurrentChannel(currentChannel, null); setReady(ready, false)
    scope.launch {
        // Cache clearing runs inside the launched coroutine, so the function returns before the
        // cache is empty.
        PlaylistCache.clear(context)
        // startPairing is called with the same scope and the caller's loading, error and pairing
        // states, so the pairing screen shows the new code through those states.
        startPairing(scope, api, installationId, loading, errorMessage, pairing)
    }
}

/**
 * Returns true when the failure was handled here and false when the caller should treat it as an
 * ordinary error. Any exception that is not an ApiFailure, or an ApiFailure with no status code,
 * gives a null status and falls to the false branch.
 */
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
    // The safe cast gives null for any other exception type, so only ApiFailure status codes
    // select a case below.
    val status = (error as? ApiFailure)?.statusCode
    when (status) {
        401, 403 -> {
            // Access was revoked: drop the session and start pairing again.
            setAccessMessage(accessMessage, "Pristup uklonjen. Povežite TV ponovo skeniranjem QR koda."); setAccessDenied(accessDenied, false)
            // accessDenied is cleared before the session is dropped, so the expired-subscription
            // screen does not stay up over the pairing screen that follows.
            expireDeviceSession(context, scope, pairingError, playlists, channels, selectedPlaylist, playingChannel, currentChannel, ready, api, installationId, loading, errorMessage, pairing)
        }
        // 402 keeps the session and the pairing but shows the expired state; clearing the playing
        // channel stops playback behind that screen.
        402 -> { setAccessDenied(accessDenied, true); setPlayingChannel(playingChannel, null) }
        else -> return false
    }
    // Reached only from the 401/403 and 402 branches; every other status has already returned
    // false.
    return true
}

/**
 * Three paths lead from here. With no pending download, it either starts runUpdate for a known
 * release or clears the pending state and says the update is gone. With a pending file and
 * needsInstallPermission false it also calls runUpdate. Otherwise it asks Android to install the
 * file and sets an instruction that matches the install-permission state.
 */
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
    val pending = AppUpdateStore.pending(context)
    // With no file on disk, a known release means the download has to happen first. Without a
    // release there is nothing left to install, so the stale pending state is cleared.
    if (pending == null) {
        if (getAvailableRelease(availableRelease) != null) {
            runUpdate(scope, updateStarted, context, api, availableRelease, updateStage, updateFraction, pendingUpdate, updateMessage, toast, toastStamp)
        } else {
            setPendingUpdate(pendingUpdate, null)
            setUpdateMessage(updateMessage, "Ažuriranje više nije dostupno.")
        }
        return
    }
    // When needsInstallPermission is false, runUpdate is used here instead of the install request
    // below.
    if (!AppUpdateStore.needsInstallPermission(context)) {
        runUpdate(scope, updateStarted, context, api, availableRelease, updateStage, updateFraction, pendingUpdate, updateMessage, toast, toastStamp)
        return
    }
    try {
        // requestInstall may throw; the message below is written only after it returns.
        AppUpdateStore.requestInstall(context, pending)
        // On Android 8.0 (API 26) and later an app must be allowed to install packages. When that
        // permission is missing, the user is told to grant it and come back; otherwise the user is
        // told to confirm in the system dialog.
        setUpdateMessage(updateMessage, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            "Dozvolite instaliranje aplikacija iz ovog izvora, vratite se u NOR IPTV i izaberite Instaliraj."
        } else {
            "Potvrdite instalaciju u Android prozoru koji se otvorio."
        })
    } catch (error: ActivityNotFoundException) {
        // ActivityNotFoundException is a subclass of Exception, so it has to be caught first to
        // get its own message about the missing installer.
        setUpdateMessage(updateMessage, "Android instalater nije dostupan na ovom uređaju.")
    } catch (error: Exception) {
        // Any other failure shows its own message, or the generic text when it has none.
        setUpdateMessage(updateMessage, error.message ?: "Ažuriranje nije moglo da se pokrene.")
    }
}

/**
 * With number 0, for example, when the last channel's URL is present in `list`, that entry becomes
 * current; if something is playing, it also becomes the playing channel. With number 105, the
 * first channel numbered 105 becomes current, the category goes to "Sve" and archive-only turns
 * off, so the target cannot be hidden by the old filters.
 */
fun jumpToNumber(
    list: List<TvChannel>,
    lastChannel: MutableState<TvChannel?>,
    currentChannel: MutableState<TvChannel?>,
    playingChannel: MutableState<TvChannel?>,
    categoryFilter: MutableState<String>,
    archiveOnly: MutableState<Boolean>,
    number: Int
) {
    // Number 0 jumps back to the last channel.
    if (number == 0) {
        // No remembered last channel means 0 does nothing.
        val last = getLastChannel(lastChannel) ?: return
        // The last channel is looked up by URL in the current list, so the list's own instance is
        // used, and a channel missing from this list makes the jump do nothing.
        val found = list.firstOrNull { it.url == last.url } ?: return
        setCurrentChannel(currentChannel, found)
        // A jump while nothing plays only moves the selection; playback is switched only when
        // something is already playing.
        if (getPlayingChannel(playingChannel) != null) setPlayingChannel(playingChannel, found)
    } else {
        // With duplicate numbers the first match wins; an unknown number does nothing and leaves
        // the group and the archive-only filter as they are.
        val found = list.firstOrNull { it.number == number } ?: return
        // Only numbered jumps reset the category to "Sve" and turn off archive-only; the jump back to the
        // last channel leaves both.
        setCategoryFilter(categoryFilter, "Sve"); setArchiveOnly(archiveOnly, false)
        setCurrentChannel(currentChannel, found)
        // Same rule as the jump to the last channel: the playing slot follows only when something
        // is playing.
        if (getPlayingChannel(playingChannel) != null) setPlayingChannel(playingChannel, found)
    }
}

/**
 * These one-line accessors each read or write the value of a single MutableState. Writing the
 * value is what triggers recomposition for composables that read the state.
 */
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

fun setArchiveOnly(state: MutableState<Boolean>, value: Boolean) { state.value = value };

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
    // Membership is read once, before the write, so both the add-or-remove choice and the toast
    // text reflect the state before the toggle.
    val contains = getFavoriteKeys(favoriteKeys).contains(key)
    val list = getFavoriteKeys(favoriteKeys)
    // An added key goes to the end of the list, so a new favourite shows last in favourite order;
    // removing drops the key. Example: ["a","b"] toggling "a" gives ["b"]; toggling "c" gives
    // ["a","b","c"].
    setFavoriteKeys(favoriteKeys, if (!contains) list + key else list - key)
    // The list is read back from state after the write, so the saved order is exactly the one now
    // shown.
    PlaylistCache.setFavorites(context, getFavoriteKeys(favoriteKeys))
    // The star prefix marks the add message; the name shown is the toggled item's, not the key's.
    setToast(toast, (if (!contains) "★ Dodano u favorite: " else "Uklonjeno iz favorita: ") + item.name)
    // The fresh stamp makes repeated toggles of the same item show as separate toasts.
    setToastStamp(toastStamp, System.currentTimeMillis())
}

/**
 * FavoritesState.moved computes the new order for `key` shifted by `delta`; this function only
 * stores the result and saves it, so the state and the saved copy stay in the same order.
 */
internal fun moveFavorite(context: Context, favoriteKeys: MutableState<List<String>>, key: String, delta: Int) {
    setFavoriteKeys(favoriteKeys, FavoritesState.moved(getFavoriteKeys(favoriteKeys), key, delta))
    PlaylistCache.setFavorites(context, getFavoriteKeys(favoriteKeys))
}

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

/**
 * The listener is created inside the effect and removed in onDispose, so when the effect's keys
 * change, the old listener is taken off before a new one is added and listeners never pile up on
 * the shared ExoPlayer. `retries` is an IntArray so the listener and the caller share one counter
 * that both can change.
 */
internal fun DisposableEffectScope.playerListenerEffect(
    player: ExoPlayer,
    ui: PlaybackUi,
    retries: IntArray,
    liveNow: State<Boolean>,
    scope: CoroutineScope,
    onFinalFailure: MutableState<(StreamProblem) -> Unit>,
    hlsUrls: MutableState<Set<String>>
): DisposableEffectResult {
    // PlaybackListener receives the caller's onFinalFailure holder, not its current value, so a
    // callback swapped in later is still the one called.
    val listener = PlaybackListener(ui, retries, liveNow, player, scope, onFinalFailure, hlsUrls)
    player.addListener(listener)
    // The same listener instance is removed, which is why it is kept in a local variable and not
    // rebuilt.
    return onDispose { player.removeListener(listener) }
}

private fun noOp() {
}

internal fun getChannel22(state: MutableState<TvChannel?>): TvChannel? = state.value

/**
 * Pauses playback when the screen stops and resumes it when the screen starts again. Live streams
 * are also stopped on ON_STOP, and ON_START restarts playback through retryPlayback rather than
 * play(). Example: a live channel playing when the app is hidden at 10:00 and reopened at 10:25
 * gets a fresh retry, and if the refresh time shown by refreshedOrNow is more than 20 minutes old,
 * staleRefresh also runs.
 */
internal fun DisposableEffectScope.lifecyclePlaybackEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    liveNow: State<Boolean>,
    refreshedOrNow: State<Long>,
    staleRefresh: MutableState<() -> Unit>,
    retries: IntArray,
    ui: PlaybackUi
): DisposableEffectResult {
    // The flag is captured by the observer lambda, so it lasts as long as this effect and is
    // shared between the stop and start events.
    var resumeOnStart = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // Resume is planned only when the player was set to play and had an item loaded; a
                // paused or empty player stays as it was on return.
                resumeOnStart = player.playWhenReady && player.currentMediaItem != null
                // playWhenReady is cleared for every kind of content; the stop below applies only
                // to live streams, so on-demand content keeps its loaded item and position.
                player.playWhenReady = false
                // liveNow is read at the moment of the event, so a state changed after the effect
                // started is still honoured.
                if (liveNow.value) {
                    player.stop()
                }
            }
            Lifecycle.Event.ON_START -> {
                // The flag is reset before the retry, so a second ON_START without a stop in
                // between does nothing.
                if (resumeOnStart) {
                    resumeOnStart = false
                    // The retry runs with the shared retries counter and the playback UI, which a
                    // live stream stopped on ON_STOP needs in order to load again.
                    retryPlayback(retries, ui, liveNow, player)
                }
                // More than 20 minutes since the stored time.
                if (System.currentTimeMillis() - refreshedOrNow.value > 1200000L) {
                    // staleRefresh is read from its holder each time, so the caller can replace
                    // the refresh action without this observer being registered again.
                    staleRefresh.value()
                }
            }
            else -> {}
        }
    }
    // The observer is added to the owner's lifecycle and removed in onDispose, so a new owner or a
    // re-keyed effect never leaves an old observer in place.
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * manual = false here, so an up-to-date result or a failure sets only updateMessage and never
 * shows a toast.
 */
internal fun runUpdateCheck(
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
    updatePromptShown: MutableState<Boolean>
) {
    checkForUpdate(scope, updateCheckedAt, context, api, pendingUpdate, updateMessage, toast, toastStamp, availableRelease, updatePrompt, updatePromptShown, false)
}

/**
 * Sends a problem report for the stream the player actually has loaded, which may differ from
 * channel.url.
 */
internal fun reportProblem(
    channel: TvChannel,
    player: ExoPlayer,
    scope: CoroutineScope,
    token: MutableState<String?>,
    diagnostics: MutableState<Boolean>,
    api: NorApi,
    problem: StreamProblem
) {
    // The token is read once before the launch, so the report uses the token that was current when
    // the problem happened.
    val activeToken = getToken(token)
    // Reports are sent only when diagnostics are on and a token is known. Otherwise nothing is
    // sent.
    if (isDiagnosticsOn(diagnostics) && activeToken != null) {
        // When the player has no media item the failed URL is sent as an empty string, not null.
        val failedUrl = player.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
        // The report runs in its own coroutine, so the caller's key or error handler does not wait
        // for the network.
        scope.launch { api.reportStreamProblem(activeToken, problem, channel, failedUrl) }
    }
}

internal fun getChannel25(state: MutableState<TvChannel?>): TvChannel? = state.value

/**
 * Gives Back two steps: the first press closes the player overlay, and a press while no overlay is
 * open clears the playing channel, which stops playback.
 */
internal fun closeOverlayOrChannel(playerOverlayOpen: MutableState<Boolean>, playing: MutableState<TvChannel?>) {
    if (isPlayerOverlayOpen(playerOverlayOpen)) {
        setPlayerOverlayOpen(playerOverlayOpen, false)
    } else {
        setPlayingChannel(playing, null)
    }
}

private fun turnOn71(state: MutableState<Boolean>) {
    setBoolean71(state, true)
}

internal fun setChannel26(state: MutableState<TvChannel?>, channel: TvChannel?) {
    state.value = channel
}

/**
 * Without a selected playlist nothing happens; otherwise the current playlist is reopened as
 * series content through openContent with every state passed on unchanged.
 */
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
    val playlist = getSelectedPlaylist(selectedPlaylist)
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

internal fun isPlayerOverlayOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setPlayerOverlayOpen(state: MutableState<Boolean>, value: Boolean) {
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

internal fun getToken(state: MutableState<String?>): String? = state.value

private fun isDiagnosticsOn(state: MutableState<Boolean>): Boolean = state.value

private fun setData158(state: MutableState<NoticeData?>, data: NoticeData?) {
    state.value = data
}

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
    token: MutableState<String?>,
    api: NorApi,
    providerLinks: MutableState<List<ProviderLink>>,
    playlist: TvPlaylist,
    expiresAt: Long
): NoticeData {
    // When the token is null the host lookup is skipped. runCatching turns any exception from
    // listHost into a null host, so the notice never fails because of the lookup.
    val activeToken = getToken(token)
    // The host is null when no token is known or when the lookup throws. Either way the notice
    // is still built.
    val host = if (activeToken == null) null else runCatching { api.listHost(playlist, activeToken) }.getOrNull()
    // The first provider link that matches the host supplies the QR URL; matches also receives a
    // null host when the lookup failed.
    val link = getProviderLinks(providerLinks).firstOrNull { it.matches(host) }
    // Integer division rounds down to whole hours, and coerceAtLeast keeps an already-past expiry
    // at 0, which then selects the "less than an hour" text. Example: 5,400,000 ms left gives 1
    // hour.
    val hours = ((expiresAt - System.currentTimeMillis()) / 3600000L).coerceAtLeast(0L)
    // The date uses the device's default locale and time zone, so the same expiry may show a
    // different clock time on devices set to different zones.
    val date = SimpleDateFormat("dd.MM.yyyy. HH:mm", Locale.getDefault()).format(Date(expiresAt))
    // Plural form of "sat" (hour) for the hour count.
    val lastDigit = hours % 10
    // Worked cases: 1 and 21 give "sat"; 11 gives "sati" because 11 is excluded; 3 and 24 give
    // "sata"; 13 gives "sati" because 12 to 14 are excluded; 5 and 20 give "sati".
    val unit = when {
        lastDigit == 1L && hours % 100 != 11L -> "sat"
        lastDigit in 2L..4L -> if (hours % 100 !in 12L..14L) "sata" else "sati"
        else -> "sati"
    }
    // The notice body has two parts: the time text, then either the QR prompt or the advice to
    // contact the provider. The third field is the link URL, or null when no provider link
    // matched.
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

/**
 * Filters the live channels in memory and reads the current values of the group, archive and
 * search states. In the "★ Favoriti" group the result is put into favourite order; every other
 * group keeps the order of the source list.
 */
internal fun liveVisible(
    liveChannels: List<TvChannel>,
    favorites: FavoritesState,
    selectedLiveGroup: MutableState<String>,
    archiveOnly: MutableState<Boolean>,
    searchQuery: MutableState<String>,
): List<TvChannel> {
    // All three tests must pass. The search test checks the untrimmed query for blankness, so a
    // query of only spaces matches everything. A real query is trimmed and compared ignoring case,
    // so "  news " finds "World News".
    val filtered = liveChannels.filter { channel ->
        inGroup(channel, selectedLiveGroup.value, favorites) &&
            (!archiveOnly.value || channel.hasArchive) &&
            (searchQuery.value.isBlank() || channel.name.contains(searchQuery.value.trim(), ignoreCase = true))
    }
    // Only the favourites group is reordered, through favorites.sorted, so it follows the order
    // the user set with moveFavorite.
    return if (selectedLiveGroup.value == "★ Favoriti") favorites.sorted(filtered) else filtered
}

/**
 * Fetches programme data for one playlist and merges it into a single EpgGuide. The EPG URLs are
 * collected from the server, the cache, the playlist and the user's own list, then loaded one at a
 * time into a single merged guide. Results are written only while the same playlist is still
 * selected. A status-coded ApiFailure anywhere in the process is passed to handleAccessFailure.
 */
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
    // The playlist's known EPG URLs are published at once, before the coroutine starts, so the
    // settings screen can show them while loading runs.
    val knownSource = playlists.value.firstOrNull { it.id == list.id }
    // A playlist missing from the loaded lists, or one without EPG URLs, gives an empty list
    // instead of null.
    epgUrls.value = knownSource?.epgUrls ?: emptyList()
    scope.launch {
        try {
            // With no token the coroutine ends without changing guide or status.
            val activeToken = token.value ?: return@launch
            val listUsesXtream = api.isXtream(list, activeToken)
            // The selection is read after the network call, so a list switch made during the
            // request is noticed.
            val selectedAtStart = selectedPlaylist.value
            // The Xtream flag is written only if this list is still the selected one, so a slow
            // reply for an old list cannot overwrite the flag of the list now shown.
            if (selectedAtStart?.id == list.id) {
                isXtreamList.value = listUsesXtream
            }
            // A newer copy of the playlist from the loaded lists is preferred over the argument,
            // which may hold older EPG URLs.
            val playlistWithEpg = playlists.value.firstOrNull { it.id == list.id } ?: list
            // The server's URL for this list takes priority; the cached copy is used only when the
            // server returns null.
            val preferredEpgUrl = api.listEpgUrl(list.id) ?: PlaylistCache.listEpgUrl(context, list.id)
            // Order matters for the merge: the preferred URL comes first, then the playlist's own
            // URLs.
            val serverEpgUrls = (preferredEpgUrl?.let(::listOf) ?: emptyList()) + (playlistWithEpg.epgUrls ?: emptyList())
            val devicePreferredEpgUrls = customEpg.value.split(Regex("[\\s,;]+")).filter { it.startsWith("http") }
            // distinct keeps the first occurrence, so a URL both the server and the user list
            // stays in the server's position.
            val urls = (serverEpgUrls + devicePreferredEpgUrls).distinct()
            // With no sources at all the guide is cleared and the status tells the user to add an
            // EPG source, even for a list that had a guide before.
            if (urls.isEmpty()) {
                guide.value = null
                epgStatus.value = "EPG: lista nema vodič (dodajte EPG na playlistportal.example ili u Podešavanjima)"
                return@launch
            }
            // Guide data is matched against live channels only; a cached live list is preferred,
            // and the channels on screen count only while live content is shown.
            val parseKind = TvContentKind.LIVE
            // Prefer the cached live list; fall back to the shown channels only when they are live.
            val channelsForEpg = memoryLists["${list.id}:$parseKind"]?.items
                ?: liveChannels.value.takeIf { contentKind.value == parseKind }
                ?: emptyList()
            // Channel EPG ids are lowercased with Locale.ROOT and names are normalised by
            // EpgGuide. With no channels the filter is null, so loadXmltv receives no channel
            // filter.
            val wanted = channelsForEpg.takeIf { it.isNotEmpty() }?.let {
                EpgWanted(
                    it.mapNotNull { channel -> channel.epgId?.lowercase(Locale.ROOT) }.toHashSet(),
                    it.mapTo(HashSet()) { channel -> EpgGuide.normalizeName(channel.name) },
                )
            }
            // When any channel offers catch-up, 48 hours of past programmes are kept so the
            // archive can list them; otherwise only 3 hours are kept.
            val pastHours = if (channelsForEpg.any { it.catchupMode != null }) 48 else 3
            // Each source is merged into the previous result, so the variable carries the combined
            // guide from one loop pass to the next.
            var merged: EpgGuide? = null
            // Errors are collected instead of thrown, so one broken source does not stop the
            // others from loading.
            val errors = mutableListOf<String>()
            // Sources load one after another, with progress shown as "1/3", "2/3" and so on.
            // Example: three URLs where the second throws give a guide from sources one and three,
            // and the status reports 2/3 sources.
            urls.forEachIndexed { index, url ->
                epgStatus.value = "EPG: učitavanje ${index + 1}/${urls.size}…"
                try {
                    // Passing the previous merged guide lets loadXmltv add to it; a failed source
                    // leaves merged unchanged.
                    merged = api.loadXmltv(url, merged, wanted, pastHours)
                } catch (sourceError: Exception) {
                    errors += sourceError.message.orEmpty()
                }
            }
            // merged stays null only when every source failed, and then only the first error
            // message is shown.
            val result = merged ?: run {
                epgStatus.value = "EPG nije učitan: ${errors.firstOrNull().orEmpty()}"
                return@launch
            }
            // The guide and the success status are written only while this list is still selected,
            // so a reply for an old list cannot replace the guide of the current one.
            if (selectedPlaylist.value?.id == list.id) {
                guide.value = result
                // Each failed source added one entry to errors, so the difference counts the
                // sources that loaded.
                val loadedSources = urls.size - errors.size
                epgStatus.value =
                    "EPG: ${result.programmeCount} emisija iz $loadedSources/${urls.size} izvora (${formatUpdatedAt(System.currentTimeMillis())})"
            }
        } catch (error: Exception) {
            // The outer catch covers the token-dependent calls such as isXtream and listEpgUrl,
            // which have no per-source handler.
            epgStatus.value = "EPG nije učitan: ${error.message.orEmpty()}"
            // Only ApiFailure with a status code is forwarded, and its Boolean result is not used
            // here; the status text above has already been set either way.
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
    // Category preferences are refreshed on their own, before and outside the coroutine below.
    refreshCategoryPrefs(scope, token, api, context, categories, playlists)
    scope.launch {
        // The guide is cleared, and the Xtream flag guessed from the playlist kind, only when a
        // different list is opened. Reopening the same list keeps its guide, so the loadGuide call
        // further down is skipped.
        if (selectedPlaylist.value?.id != playlist.id) {
            guide.value = null
            isXtreamList.value = playlist.kind == "xtream"
        }
        // This block puts the screen back to a fresh list view: group "Sve", empty search, no
        // preview or overlay, archive filter off, empty channels and loading on. It runs before
        // the cache read so old channels never show under the new list.
        selectedPlaylist.value = playlist
        PlaylistCache.setLastList(context, playlist.id)
        contentKind.value = kind
        seriesParent.value = null
        archiveOnly.value = false
        previewChannel.value = null
        playerOverlayOpen.value = false
        selectedGroup.value = "Sve"
        searchQuery.value = ""
        channels.value = emptyList()
        refreshedAt.value = null
        error.value = ""
        loading.value = true

        // The "id:KIND" key is the same one loadGuide uses to find the cached live list.
        val key = "${playlist.id}:$kind"
        // The memory cache is checked first; a disk hit is stored in memory so the next open of
        // this list and kind skips the disk.
        val cached = memoryLists[key] ?: PlaylistCache.read(context, playlist.id, kind)?.also { memoryLists[key] = it }
        if (cached != null) {
            channels.value = cached.items
            refreshedAt.value = cached.updatedAt
        }
        // loading turns off as soon as the cache has been checked, so cached channels show at once
        // while any network refresh runs in the background.
        loading.value = false

        // The extra recognition pass runs only for a live list that is not Xtream, that has a
        // cache and that has a token; the current token is captured for it.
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

        // The guide is loaded only for live content and only when no guide is kept, for example on
        // first open or after switching lists.
        if (kind == TvContentKind.LIVE && guide.value == null) {
            loadGuide(
                scope, playlists, listEpgUrls, api, context, memoryLists, token,
                selectedPlaylist, isXtreamList, customEpg, guide, epgStatus, channels,
                contentKind, accessNotice, accessExpired, playing, previewChannel,
                playerOverlayOpen, installationId, loading, error, pairing, playlist,
            )
        }

        // A pending resume URL is consumed only when a channel with that URL is in the cached list
        // and is allowed by the lock and hidden-group rules. Otherwise the URL stays pending for a
        // later load.
        val pendingUrl = pendingResumeUrl.value
        if (pendingUrl != null) {
            val resume = channels.value.firstOrNull {
                it.url == pendingUrl && isUnlockedOrAllowed(kindPrefs, parentalUnlocked, it)
            }
            if (resume != null) {
                // Both preview and playing are set so that playback resumes and the preview points
                // at the same channel.
                previewChannel.value = resume
                playing.value = resume
                pendingResumeUrl.value = null
            }
        }

        val autoH = autoRefreshHours.value
        // Worked cases: no cache is always stale; autoH 6 with a cache updated 7 hours ago gives 7
        // h ≥ 6 h, so it is stale; autoH 0 with any cache is never stale, so a refresh then only
        // happens by hand or on first open.
        val stale = cached == null || (autoH > 0 && System.currentTimeMillis() - cached.updatedAt >= autoH * 60L * 60L * 1000L)
        if (stale) {
            val liveTok = token.value
            // Without a token no refresh is attempted and the user is asked to pair again; cached
            // channels, if any, stay on screen.
            if (liveTok == null) {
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

/**
 * The left column carries the text, any error, the install button for a downloaded update and the
 * retry button; the right panel carries the pairing QR and the device code once pairing exists.
 */
@Composable fun PairingScreen(pairing: Pairing?, loading: Boolean, error: String, pendingUpdate: PendingAppUpdate?, updateStatus: String, onInstallUpdate: () -> Unit, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxSize().padding(horizontal = 68.dp, vertical = 54.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(end = 42.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            BrandHeader("Povezivanje TV-a")
            Spacer(Modifier.height(12.dp))
            Text("Vaš TV.\nVaše liste.", fontSize = 46.sp, fontWeight = FontWeight.SemiBold, lineHeight = 52.sp)
            Text("Skenirajte QR kod telefonom, unesite M3U/M3U8 ili Xtream podatke provajdera i sačuvajte. TV se povezuje sam — bez naloga i bez kucanja lozinke daljinskim.", color = Muted, fontSize = 19.sp, lineHeight = 28.sp)
            // Errors are drawn in the accent color, so they stand out from the muted body text.
            if (error.isNotBlank()) Text(error, color = Lime, fontSize = 16.sp, lineHeight = 22.sp)
            // The install button appears only while a downloaded update is waiting.
            pendingUpdate?.let {
                Text("Nova verzija ${it.versionName} je preuzeta.", color = Lime, fontSize = 16.sp)
                FocusButton("Instaliraj ažuriranje", onInstallUpdate, Modifier.width(280.dp))
            }
            if (updateStatus.isNotBlank()) Text(updateStatus, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
            // Retry is offered only before a pairing exists and is disabled while loading, so
            // repeated presses cannot start parallel pairing requests. Once a code exists, its
            // validity note is shown instead.
            if (pairing == null) FocusButton(if (loading) "Povezivanje..." else "Pokušaj ponovo", onRetry, Modifier.width(260.dp), enabled = !loading)
            else Text("Kod važi 15 minuta", color = Muted, fontSize = 14.sp)

            Text(
                "Lumen Player je isključivo media player za reprodukciju sadržaja koji korisnik sam doda. Ne nudimo, ne prodajemo i ne hostujemo TV kanale, filmove niti bilo kakve liste. Koristite samo liste i usluge za koje imate pravo pristupa.",
                color = Muted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
        Column(
            Modifier.width(360.dp).background(Panel, RoundedCornerShape(8.dp)).padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The QR panel shows content only when the pairing carries a URL; otherwise it shows a
            // connection status.
            val qrUrl = pairing?.pairUrl
            if (qrUrl != null) {
                // The bitmap is remembered per pairing URL, so it is built again only when a new
                // pairing URL arrives.
                val qrBitmap = remember(qrUrl) { createQrBitmap(qrUrl) }
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "QR kod za bezbedno povezivanje na lumenplayer.example",
                        modifier = Modifier.size(236.dp).background(Color.White, RectangleShape).padding(10.dp)
                    )
                } else {
                    // A failed encode still leaves the device code and host text below, so pairing
                    // can be finished by hand.
                    Text("QR kod nije mogao da se prikaže.", color = Muted, fontSize = 14.sp)
                }
                pairing?.let {
                    Text("BROJ UREĐAJA (STALAN)", color = Muted, fontSize = 12.sp, letterSpacing = 2.sp)
                    Text(it.code, color = Lime, fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                }
                Text("lumenplayer.example", color = Paper, fontSize = 15.sp)
            } else {
                // The loading flag tells the two cases apart: still contacting the server, or
                // waiting for a network connection.
                Text(if (loading) "Povezivanje sa serverom..." else "Potrebna je internet veza", color = Muted, fontSize = 18.sp)
            }
        }
    }

}

/**
 * The conditions are tried in order and the first match wins: unsupported, then loading, then
 * error, then no programmes. Only if none hold does the list show, and then at most the first
 * three programmes.
 */
@Composable internal fun ProgramGuide(
    programs: List<TvProgram>,
    loading: Boolean,
    error: String,
    supported: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier
            .background(Panel, RoundedCornerShape(6.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("PROGRAMSKI VODIČ", color = Lime, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Because loading is checked before error, an old error message stays hidden while a new
        // load is running.
        when {
            !supported -> Text("EPG nije dostupan za ovu listu.", color = Muted, fontSize = 14.sp)
            loading -> Text("Učitavanje programa…", color = Muted, fontSize = 14.sp)
            error.isNotBlank() -> Text(error, color = Muted, fontSize = 14.sp, maxLines = 2)
            // An empty list after a successful load gets its own "no data" text, distinct from the
            // unsupported case.
            programs.isEmpty() -> Text("Nema dostupnih EPG podataka.", color = Muted, fontSize = 14.sp)
            else -> programs.take(3).forEach { program ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // Time range, leaving out whichever end is blank
                    Text(
                        listOf(program.startsAt, program.endsAt).filter { it.isNotBlank() }.joinToString(" – "),
                        color = Muted,
                        fontSize = 12.sp
                    )
                    Text(program.title, color = Paper, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Renders the settings page as one scrolling column of panels. All persistent values come in as
 * arguments and every change goes out through a callback, except the EPG draft, the reset
 * confirmation and the logo toggle. The defaulted callbacks do nothing when not supplied.
 */
@Composable fun SettingsScreen(selectedHours: Int, onHoursSelected: (Int) -> Unit, pendingUpdate: PendingAppUpdate?, updateStatus: String, onInstallUpdate: () -> Unit, lastChannelEnabled: Boolean, onLastChannelToggle: (Boolean) -> Unit, refreshListsEnabled: Boolean, onRefreshToggle: (Boolean) -> Unit, startupText: String, screenPosition: String, onScreenPositionSelected: (String) -> Unit, subscriptionText: String, epgInput: String, onSaveEpg: (String) -> Unit, epgStatus: String, onBack: () -> Unit, onCheckUpdates: () -> Unit = {}, onResetApp: () -> Unit = {}, onExit: () -> Unit = {}) {

    // The draft is keyed on epgInput, so a value saved elsewhere replaces the draft; typing stays
    // local until "Sačuvaj EPG" passes it on.
    var epgDraft by remember(epgInput) { mutableStateOf(epgInput) }

    // Reset traži dodatnu potvrdu (prvi OK = pitanje, drugi OK = izvrši).

    var confirmReset by remember { mutableStateOf(false) }

    // The scroll state is remembered so the scroll position survives recomposition, for example
    // while the EPG draft changes.
    val scroll = rememberScrollState()

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 64.dp, vertical = 38.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {

            FocusButton(text = "Nazad", modifier = Modifier.width(150.dp), onClick = onBack)

            Spacer(Modifier.width(28.dp))

            Column {

                Text("Podešavanja", color = Color.Unspecified, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)

                Text("Nazad na daljinskom vraća na listu.", color = Muted, fontSize = 16.sp)
            }
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Aplikacija", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FocusButton(
                    text = "⟳ Provjeri ažuriranje",
                    modifier = Modifier.weight(1f),
                    subtitle = "Instalirano: 1.9.2",
                    onClick = onCheckUpdates
                )
                // The first press only arms the confirmation and changes the label and subtitle; a
                // second press calls onResetApp and disarms it. Moving focus away does not disarm
                // it.
                FocusButton(
                    text = if (confirmReset) "Da, resetuj sada" else "♻ Resetuj aplikaciju",
                    modifier = Modifier.weight(1f),
                    subtitle = if (confirmReset) "OK još jednom potvrđuje" else "Briše keš lista i slika, ponovo pokreće",
                    onClick = {
                        if (confirmReset) { onResetApp(); confirmReset = false } else confirmReset = true
                    }
                )
                // Exit only calls the callback; closing the app is up to the caller.
                FocusButton(
                    text = "⏻ Izađi",
                    modifier = Modifier.weight(1f),
                    subtitle = "Zatvara NOR IPTV",
                    onClick = onExit
                )
            }
            // The update status is shown in this application panel as well as in the update panel
            // below.
            if (updateStatus.isNotBlank()) Text(updateStatus, color = Paper, fontSize = 15.sp)
            Text(
                "Reset ne briše povezivanje s tallevo.com ni podešavanja: liste, vodič i slike se preuzmu ponovo. Pomaže kad aplikacija zapinje.",
                color = Muted, fontSize = 14.sp
            )
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {

            Text("Osvježavanje lista", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)

            Text(
                "Sačuvana lista se otvara odmah. Automatski režim preuzima izmjene u pozadini približno po izabranom rasporedu i provjerava ponovo pri otvaranju. Android može odgoditi pozadinski rad radi mreže i baterije.",
                color = Muted,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {

                // 0 stands for manual refresh; the others are hours between background refreshes.
                // The chosen option is marked by its subtitle, which also makes that button taller
                // than the others.
                listOf(0, 6, 12, 24).forEach { hours ->

                    FocusButton(
                        text = when (hours) { 0 -> "Ručno"; 6 -> "6 sati"; 12 -> "12 sati"; else -> "24 sata" },
                        subtitle = if (selectedHours == hours) "Izabrano" else null,
                        modifier = Modifier.weight(1f),
                        onClick = { onHoursSelected.call(hours) },
                    )
                }
            }

            // The summary line uses the same 0 rule as the buttons.
            Text(
                if (selectedHours == 0) "Trenutno: automatsko preuzimanje je isključeno."
                else "Trenutno: pozadinsko preuzimanje približno svakih $selectedHours sati.",
                color = Paper,
                fontSize = 15.sp,
            )
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {

            Text("Ažuriranje aplikacije", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

            Text(

                "NOR IPTV svakodnevno provjerava novu verziju i automatski je preuzima kada je dostupna. Instalaciju moraš potvrditi u Androidu.",

                color = Muted,

                fontSize = 15.sp,

                lineHeight = 22.sp,
            )

            // The install button appears only when a downloaded update is waiting.
            if (pendingUpdate != null) {

                Text("Verzija ${pendingUpdate.versionName} je spremna.", color = Lime, fontSize = 15.sp)

                FocusButton(text = "Instaliraj ažuriranje", modifier = Modifier.width(280.dp), onClick = onInstallUpdate)
            }

            if (updateStatus.isNotBlank()) Text(updateStatus, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {

            Text("Pri paljenju", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {

                // The label shows the current state, and the press hands the current value to the
                // toggle helper.
                FocusButton(
                    text = "Zadnji kanal: ${if (lastChannelEnabled) "uključeno" else "isključeno"}",
                    modifier = Modifier.weight(1f),
                    subtitle = "Odmah pusti kanal koji ste zadnji gledali",
                    onClick = { onLastChannelToggle.toggle(lastChannelEnabled) }
                )
                FocusButton(
                    text = "Osvježi liste: ${if (refreshListsEnabled) "uključeno" else "isključeno"}",
                    modifier = Modifier.weight(1f),
                    subtitle = "Kanali, filmovi i serije u pozadini",
                    onClick = { onRefreshToggle.toggle(refreshListsEnabled) }
                )
            }

            // The startup text is shown only when the caller provides one.
            if (startupText.isNotBlank()) Text(startupText, color = Muted, fontSize = 14.sp)

            // Sat na ekranu: off / gore lijevo / gore desno (podrazumijevano).

            run {
                // Stored values map to display labels; an unknown or missing value shows the
                // top-right label, which the cycle hint treats as the default.
                val labels = mapOf("off" to "isključen", "right" to "gore desno", "left" to "gore lijevo")
                FocusButton(

                    text = "Sat na ekranu: ${labels[screenPosition] ?: "gore desno"}",
                    modifier = Modifier.width(420.dp),
                    subtitle = "OK mijenja: gore desno → gore lijevo → isključen",
                    onClick = { onScreenPositionSelected.cycleAlignment(screenPosition) },
                )
            }

            run {
                // Composition locals can only be read in composable code, so the context is read
                // here and captured for the click lambda.
                val ctx = LocalContext.current
                // The label reads DisplayPrefs.showLogos during composition, so it recomposes when
                // that state changes.
                FocusButton(

                    text = "Logotipi kanala: ${if (DisplayPrefs.showLogos.value) "prikazani" else "isključeni"}",
                    modifier = Modifier.width(420.dp),
                    subtitle = "Isključeno: brže liste na slabijim uređajima",
                    onClick = { toggleShowLogos(ctx) },
                )
            }

            // The subscription line is widened to say it is the app subscription; the text is
            // otherwise shown as provided.
            if (subscriptionText.isNotBlank()) Text(subscriptionText.replace("Pretplata", "Pretplata za aplikaciju"), color = Paper, fontSize = 16.sp)

            Spacer(Modifier.height(12.dp))

            Text("Programski vodič (EPG)", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

            Text(

                "EPG se čita iz liste i iz vodiča dodanih na tallevo.com (dugme EPG kod liste). Ovdje možete dodati još adresa XMLTV vodiča (može i .gz), razdvojenih razmakom ili zarezom.",

                color = Muted,

                fontSize = 15.sp,

                lineHeight = 22.sp,
            )

            // singleLine keeps the remote's Enter key from inserting a newline; several URLs go on
            // one line separated as the help text explains.
            OutlinedTextField(
                value = epgDraft,
                onValueChange = { epgDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { ExtraEpgHeading() },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Paper,
                    unfocusedTextColor = Paper,
                    cursorColor = Lime,
                    focusedBorderColor = Lime,
                    unfocusedBorderColor = Color(0xFF475563),
                    focusedLabelColor = Lime,
                    unfocusedLabelColor = Muted,
                ),
            )

            // The draft is passed as typed; splitting and URL filtering happen later in loadGuide.
            FocusButton(text = "Sačuvaj EPG", modifier = Modifier.width(240.dp), onClick = { onSaveEpg(epgDraft) })

            Text(epgStatus, color = Paper, fontSize = 15.sp)
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
        ) {

            AboutBlock("1.9.2")

            // Dijagnostika prikaza: razlučivost, gustoća i veličina fonta.

            run {
                // Raw pixel size, density and font scale are shown beside dp size so display
                // problems can be read off the screen.
                val metrics = LocalContext.current.resources.displayMetrics
                val cfg = LocalConfiguration.current
                Text(

                    text = "Ekran: ${metrics.widthPixels}×${metrics.heightPixels} px · ${cfg.screenWidthDp}×${cfg.screenHeightDp} dp · gustoća ${"%.2f".format(metrics.density)} · font ${"%.2f".format(cfg.fontScale)}",
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
        }

        Text(

            "Lokalna kopija liste čuva se šifrovano u privatnom prostoru aplikacije. NOR IPTV je isključivo media player za reprodukciju sadržaja koji korisnik sam doda. Ne nudimo, ne prodajemo i ne hostujemo TV kanale, filmove niti bilo kakve liste. Koristite samo liste i usluge za koje imate pravo pristupa.",

            color = Muted,

            fontSize = 14.sp,
        )
    }
}

/**
 * Plays one channel or item and draws it either as a 16:9 preview with a guide card or as a
 * fullscreen player with an optional side list. Programme state is remembered per playlist and
 * channel URL, so switching channels resets it, while panel, OSD and number-entry state survive
 * channel changes. A group of LaunchedEffect timers hides the banner, hints, OSD and movie
 * controls and commits number entry. VideoSurface receives all of this state and does the drawing
 * and key handling.
 */
@Composable
fun TvPlayer(
    channel: TvChannel,
    playlist: TvPlaylist,
    player: ExoPlayer,
    api: NorApi,
    token: String,
    modifier: Modifier = Modifier,
    fullscreen: Boolean,
    controlsVisible: Boolean = false,
    channels: List<TvChannel> = emptyList(),
    vodItems: List<TvChannel> = emptyList(),
    selectedGroup: String = "Sve",
    guide: EpgGuide? = null,
    now: Long = 0L,
    // The archive programme playing, null for the live broadcast.
    program: TvProgram? = null,
    onGroup: (String) -> Unit = {},
    onChannel: (TvChannel) -> Unit = {},
    onClosePanel: () -> Unit = {},
    onClick: () -> Unit = {},
    onReturnToPreview: () -> Unit = {},
    onStep: (Int) -> Unit = {},
    onJumpToNumber: (Int) -> Unit = {},
    onProgramClick: (TvProgram) -> Unit = {},
    onBack: () -> Unit = {},
    movieCatalogOpen: Boolean = false,
    contentKind: TvContentKind = TvContentKind.LIVE,
    onOpenMovieSection: (TvContentKind) -> Unit = {},
    itemInfo: ItemInfo? = null,
    ui: PlaybackUi = PlaybackUi(),
    onRetry: () -> Unit = {},
    onSeek: (Long) -> Unit = {},
    onError: (String) -> Unit = {},
    onStarted: () -> Unit = {},
) {
    // This scope is handed to VideoSurface and on to the programme panel, so its coroutines are
    // cancelled when TvPlayer leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // These three states are keyed on the playlist id and channel URL, so a new channel starts
    // with no programmes, no loading flag and no error.
    val programsState = remember(playlist.id, channel.url) { mutableStateOf<List<TvProgram>>(emptyList()) }
    val programLoading = remember(playlist.id, channel.url) { mutableStateOf(false) }
    val programError = remember(playlist.id, channel.url) { mutableStateOf("") }
    // panel holds the open side panel's name ("tracks", "diagnostics" or "programme") or null when
    // none is open; the BackHandler and the key routing below read it.
    val panel = remember { mutableStateOf<String?>(null) }
    val panelItems = remember { mutableStateOf<List<PanelItem>>(emptyList()) }
    val panelTitle = remember { mutableStateOf("") }
    val panelHint = remember { mutableStateOf("") }
    val panelStart = remember { mutableStateOf(0) }
    // programmeMode tells the panel list whether to draw programme rows; openDiagnostics sets it
    // to false.
    val programmeMode = remember { mutableStateOf(true) }
    val osd = remember { mutableStateOf("") }
    val osdStamp = remember { mutableStateOf(0L) }
    val bannerUntil = remember { mutableStateOf(0L) }
    // Digits from handleTvKey collect here, and numberStamp restarts the commit timer below.
    val numberBuffer = remember { mutableStateOf("") }
    val numberStamp = remember { mutableStateOf(0L) }
    // resizeIndex is the position in cycleResize's three modes; 0 is the fit mode the view starts
    // in.
    val resizeIndex = remember { mutableStateOf(0) }
    // Filled by the AndroidView factory so cycleResize can change the resize mode of the live
    // view.
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    // Hints start visible for four seconds from first composition.
    val hintsUntil = remember { mutableStateOf(System.currentTimeMillis() + 4_000) }
    // Movie controls show after OK in VOD mode; the stamp records the last interaction for the
    // six-second auto-hide.
    val movieControls = remember { mutableStateOf(false) }
    val movieControlsStamp = remember { mutableStateOf(0L) }
    // VOD mode covers any non-live item and an archive programme, and also fullscreen with no
    // channel list, which is the movie-only listing.
    val vodMode = !channel.isLive || program != null || (fullscreen && channels.isEmpty())
    // Fullscreen focus goes to videoFocus when the list is hidden and to categoryFocus, the first
    // category row, when it is shown.
    val videoFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    // The live channel list takes priority; the VOD items are used only when no live channels were
    // passed. Both the group list and the side list are built from this choice.
    val allChannelsForType = channels.takeIf(List<*>::isNotEmpty)
        ?: vodItems
    // Favourites and category rules come from composition locals and may be null, which turns off
    // favourite grouping and rule-based group cleanup.
    val favorites = LocalFavorites.current
    val rules = LocalCategoryRules.current
    val favoriteKeys = favorites?.keys

    // Example: groups "Sport", "News", "Sport" and "Sve" become ["News","Sport"] after "Sve" is
    // dropped and the rest are made distinct and sorted. Rules may then replace that list, "Sve"
    // goes in front, and withFavoritesGroup may add the favourites group. The keys include
    // favoriteKeys, so the list is rebuilt when favourites change.
    val availableGroups = remember(allChannelsForType, favoriteKeys, rules) {
        val real = allChannelsForType.asSequence().map { it.group }
            .filterNot { it == "Sve" }
            .distinct()
            .sorted().toList()
        // Category rules may replace the detected group list.
        val cleaned = rules?.groupsFor(real) ?: real
        (listOf("Sve") + cleaned).withFavoritesGroup(allChannelsForType, favorites)
    }
    val favoriteOrder = favorites?.order
    // Rebuilt when the source list, the selected group or the favourite order changes. In the
    // favourites group the rows follow the user's order; elsewhere they keep the source order.
    val displayedChannels = remember(allChannelsForType, selectedGroup, favoriteOrder) {
        val inSelectedGroup = allChannelsForType.filter { inGroup(it, selectedGroup, favorites) }
        if (selectedGroup == "★ Favoriti" && favorites != null) favorites.sorted(inSelectedGroup)
        else inSelectedGroup
    }

    // now is a key so the cached guide is filtered again as time passes and ended programmes
    // fall out.
    LaunchedEffect(channel.url, channel.streamId, playlist.id, token, guide, now) {
        // Programmes that have already ended are dropped and at most five are kept; without a
        // guide this is an empty list.
        val cached = guide?.forChannel(channel)
            ?.filter { it.endMillis > System.currentTimeMillis() }
            .orEmpty()
            .take(5)
        // Guide data, when present, takes priority and the API is never called.
        if (cached.isNotEmpty()) {
            programsState.value = cached
            programError.value = ""
            return@LaunchedEffect
        }
        // Without a stream id there is nothing to ask the API for, so the list stays as the keyed
        // state left it, usually empty.
        if (channel.streamId == null) return@LaunchedEffect
        programLoading.value = true
        programError.value = ""
        try {
            // The effect is cancelled when any key changes, so a reply for a channel that is no
            // longer shown is not written.
            programsState.value = api.loadEpg(playlist, channel, token)
        } catch (exc: Exception) {
            programError.value = exc.message ?: "Programski vodič trenutno nije dostupan."
            // The error is shown in the card and passed to the caller's onError.
            onError(programError.value)
        } finally {
            // finally clears the loading flag even on failure or cancellation, so the card never
            // stays stuck on "loading".
            programLoading.value = false
        }
    }

    // Each new channel or fullscreen change shows hints for four seconds and, for fullscreen live,
    // the info banner too. onStarted runs each time one of these keys changes.
    LaunchedEffect(channel.url, fullscreen) {
        if (fullscreen && channel.isLive) bannerUntil.value = System.currentTimeMillis() + 4_000
        hintsUntil.value = System.currentTimeMillis() + 4_000
        onStarted()
    }

    LaunchedEffect(channel.url, fullscreen, program) {
        // Resume and position saving apply only to fullscreen on-demand items; live channels and
        // archive programmes skip them.
        if (!fullscreen || channel.isLive || program != null) return@LaunchedEffect
        val saved = ResumeStore.get(channel.url)
        var attempts = 0
        // Polls every 250 ms for at most 60 tries, about 15 seconds, until the player knows the
        // duration.
        while (player.duration <= 0L && attempts < 60) {
            delay(250L)
            attempts++
        }
        // Resume only if playback is still in its first 10 seconds and the saved point is below
        // 95% of the duration. Example: on a 100-minute film a save at 96 minutes is ignored; one
        // at 40 minutes is restored. If the duration never became known the comparison with a
        // negative value fails and no seek happens.
        if (saved != null && player.currentPosition < 10_000L &&
            saved.positionMs < player.duration * 0.95
        ) {
            player.seekTo(saved.positionMs)
            // The OSD says where playback resumed and how to start from the beginning.
            showOsd(
                osd,
                osdStamp,
                "▶ Nastavljeno od ${formatPlayTime(saved.positionMs)} · ⏮ u meniju za početak",
            )
        }
        // This loop runs until the effect is cancelled, that is when the channel, fullscreen or
        // programme changes or TvPlayer leaves composition.
        while (true) {
            delay(5_000L)
            // Saving only happens while the player's loaded URL is this channel's, so a switch
            // that has not yet reached this effect does not store one item's position under
            // another.
            if (player.duration > 0L &&
                player.currentMediaItem?.localConfiguration?.uri?.toString() == channel.url
            ) {
                ResumeStore.save(context, channel, player.currentPosition, player.duration)
            }
        }
    }

    // Keyed on the deadline value, so every key press that moves hintsUntil forward cancels the
    // running wait and starts a new one.
    LaunchedEffect(hintsUntil.value) {
        val delayMs = hintsUntil.value - System.currentTimeMillis()
        if (delayMs > 0) delay(delayMs)
        // Zero means hidden; the title and hint texts in VideoSurface check for a value above
        // zero.
        hintsUntil.value = 0L
    }

    // Keyed on the stamp and the visibility, so each interaction restarts the six-second wait.
    LaunchedEffect(movieControlsStamp.value, movieControls.value) {
        if (!movieControls.value) return@LaunchedEffect
        delay(6_000L)
        // The 5.9 s check guards against hiding if the stamp moved during the wait; the 100 ms
        // slack allows for timer lateness.
        if (System.currentTimeMillis() - movieControlsStamp.value >= 5_900L) {
            movieControls.value = false
        }
    }

    // Back hides movie controls only while they are shown; otherwise this handler is disabled and
    // Back goes elsewhere.
    BackHandler(movieControls.value) { movieControls.value = false }
    // This handler is composed after the movie-controls one, so when both are enabled it gets Back
    // first and the panel closes before the controls do.
    BackHandler(panel.value != null) { panel.value = null }

    // Keyed on the stamp that showOsd sets, so a new message restarts the three-second timer; the
    // initial stamp of 0 skips it.
    LaunchedEffect(osdStamp.value) {
        if (osdStamp.value <= 0L) return@LaunchedEffect
        delay(3_000L)
        osd.value = ""
    }

    LaunchedEffect(numberStamp.value) {
        if (numberStamp.value <= 0L) return@LaunchedEffect
        // Example: pressing 1 then 2 within 1.6 s restarts the wait on the second digit, and 1.6 s
        // later the player jumps to channel 12.
        delay(1_600L)
        // toIntOrNull makes an empty buffer a no-op; the buffer is emptied afterwards either way.
        numberBuffer.value.toIntOrNull()?.let(onJumpToNumber)
        numberBuffer.value = ""
    }

    // The banner deadline is cleared only after an actual wait; a deadline already in the past is
    // left as it is.
    LaunchedEffect(bannerUntil.value) {
        val delayMs = bannerUntil.value - System.currentTimeMillis()
        if (delayMs > 0) {
            delay(delayMs)
            bannerUntil.value = 0L
        }
    }

    // When no panel or movie controls cover the screen in fullscreen, focus goes to the first
    // category with the list open, or to the video with it closed, so the remote always has a
    // target.
    LaunchedEffect(fullscreen, controlsVisible, panel.value, movieControls.value) {
        if (panel.value == null && !movieControls.value && fullscreen) {
            if (controlsVisible && allChannelsForType.isNotEmpty()) {
                // requestFocus throws if the requester is not yet attached to a composed node, for
                // example before the list appears; runCatching ignores that attempt.
                runCatching { categoryFocus.requestFocus() }
            } else if (!controlsVisible) {
                runCatching { videoFocus.requestFocus() }
            }
        }
    }

    // False only for the fullscreen movie listing, which has no live channels; this turns off the
    // generic OK toggle in VideoSurface.
    val liveControls = !(fullscreen && channels.isEmpty())
    // In preview OK runs onClick; in fullscreen with live channels it goes back to the preview; in
    // a movie-only fullscreen it closes the panel.
    val playerAction =
        if (!fullscreen) onClick
        else if (channels.isNotEmpty()) onReturnToPreview
        else onClosePanel

    // The preview keeps a 16:9 frame across the available width; fullscreen fills the parent.
    val playerModifier =
        if (fullscreen) Modifier.fillMaxSize()
        else Modifier.fillMaxWidth().aspectRatio(16f / 9f)

    if (!fullscreen) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Positional arguments map to VideoSurface's parameters: onBack becomes onPlayLive,
            // onClosePanel becomes onToggleControls, vodMode becomes isMovie, liveControls becomes
            // canTogglePlayerUi, and the remembered programme list becomes the banner's fallback.
            VideoSurface(
                playerModifier, videoFocus, player, channel, context, coroutineScope, api, playlist, token,
                guide, onBack, onProgramClick, fullscreen, allChannelsForType, onClosePanel, favorites, ui, onRetry,
                program, onStep, vodMode, liveControls, playerAction, controlsVisible, channels, panel,
                movieControls, panelTitle, panelHint, osd, osdStamp, panelItems, resizeIndex, playerView,
                programmeMode, panelStart, hintsUntil, numberBuffer, numberStamp, movieControlsStamp, vodItems,
                itemInfo, bannerUntil, programsState, onSeek,
            )
            // The card counts as supported when there are programmes or the channel has a stream
            // id the API can be asked about.
            ProgramGuide(
                programsState.value,
                programLoading.value,
                programError.value,
                programsState.value.isNotEmpty() ||
                    channel.streamId != null,
                Modifier.weight(1f).fillMaxWidth(),
            )
            ColorKeyLegend(keys = PREVIEW_KEYS_LEGEND)
        }
    } else {
        // Preview key handlers run from parent to child, so this Box sees Back before
        // VideoSurface's own handler.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
                .onPreviewKeyEvent { event ->
                    // Back closes the open panel before anything else sees it.
                    if (controlsVisible && event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                        // Consuming the event keeps Back from also reaching the BackHandlers and
                        // closing more than the list.
                        onClosePanel()
                        true
                    } else {
                        false
                    }
                }
                // Blue closes the open channel list again.
                .onPreviewKeyEvent(TvKeyToggleHandler(controlsVisible, onClosePanel)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Same arguments as in the preview branch; only the fullscreen flag and the layout
            // around the surface differ.
            VideoSurface(
                playerModifier, videoFocus, player, channel, context, coroutineScope, api, playlist, token,
                guide, onBack, onProgramClick, fullscreen, allChannelsForType, onClosePanel, favorites, ui, onRetry,
                program, onStep, vodMode, liveControls, playerAction, controlsVisible, channels, panel,
                movieControls, panelTitle, panelHint, osd, osdStamp, panelItems, resizeIndex, playerView,
                programmeMode, panelStart, hintsUntil, numberBuffer, numberStamp, movieControlsStamp, vodItems,
                itemInfo, bannerUntil, programsState, onSeek,
            )

            // The legend appears only with the list open and no panel, and it shows the live or
            // movie key set depending on whether live channels were passed.
            if (controlsVisible && allChannelsForType.isNotEmpty() && panel.value == null) {
                val keys = if (channels.isNotEmpty()) LIVE_KEYS_LEGEND else MOVIE_KEYS_LEGEND
                ColorKeyLegend(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(28.dp)
                        .background(Panel.copy(alpha = .94f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    keys = keys,
                )
            }

            if (controlsVisible && allChannelsForType.isNotEmpty() && panel.value == null) {
                // The side list is a 660 dp translucent panel at the left edge: a 230 dp category
                // column and a channel column filling the rest.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .padding(28.dp)
                        .width(660.dp)
                        .background(Panel.copy(alpha = .97f), RoundedCornerShape(6.dp))
                        .padding(16.dp),
                ) {
                    Column(
                        modifier = Modifier.width(230.dp).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("KATEGORIJE", color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // The first button closes the list in a movie-only view and returns to the
                        // preview when live channels exist.
                        FocusButton(
                            if (channels.isEmpty()) "Zatvori listu" else "Nazad na pregled",
                            if (channels.isEmpty()) onClosePanel else onReturnToPreview,
                            Modifier.fillMaxWidth(),
                        )
                        // The tracks button closes the list first, then opens the tracks panel
                        // over the video.
                        FocusButton("💬 Titlovi i audio", {
                            dismissAndOpenTracks(
                                onClosePanel, player, panelTitle, panelHint, panel, osd, osdStamp, panelItems,
                                resizeIndex, playerView, channel, context, programmeMode, panelStart,
                            )
                        }, Modifier.fillMaxWidth())
                        // In live content this only closes the list; from movies or series it
                        // switches back to live.
                        FocusButton(
                            "📺 Uživo",
                            {
                                if (contentKind == TvContentKind.LIVE) onClosePanel()
                                else onOpenMovieSection(TvContentKind.LIVE)
                            },
                            Modifier.fillMaxWidth(),
                            if (contentKind == TvContentKind.LIVE) "Ovdje ste" else null,
                        )
                        // Movies and series are offered only when the caller says the catalogue is
                        // open; the button for the current kind gets the "Ovdje ste" subtitle.
                        if (movieCatalogOpen) {
                            FocusButton(
                                "🎬 Filmovi",
                                { onOpenMovieSection(TvContentKind.MOVIES) },
                                Modifier.fillMaxWidth(),
                                if (contentKind == TvContentKind.MOVIES) "Ovdje ste" else null,
                            )
                            FocusButton(
                                "📚 Serije",
                                { onOpenMovieSection(TvContentKind.SERIES) },
                                Modifier.fillMaxWidth(),
                                if (contentKind == TvContentKind.SERIES) "Ovdje ste" else null,
                            )
                        }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            // Only the first category receives categoryFocus, so the focus effect
                            // above lands on it when the list opens.
                            items(availableGroups) { category ->
                                ChannelGroupRow(
                                    group = category,
                                    rules = rules,
                                    selected = category == selectedGroup,
                                    focusRequester =
                                        if (category == availableGroups.firstOrNull()) categoryFocus
                                        else null,
                                    onGroup = onGroup,
                                )
                            }
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = if (channels.isEmpty()) "FILMOVI · film radi dok ne izaberete drugi" else "KANALI",
                            color = Muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            // Each row's subtitle is the guide's current programme title, and the
                            // channel playing is marked by matching its URL.
                            items(displayedChannels) { item ->
                                ChannelRow(
                                    channel = item,
                                    subtitle = guide?.now(item)?.title,
                                    selected = item.url == channel.url,
                                    group = item.group,
                                    onClick = { onChannel(item) },
                                )
                            }
                        }
                    }
                }
                // The programme card sits above the legend, lifted by the 84 dp bottom padding,
                // and only for live lists that have programmes or a stream id to query.
                if (channels.isNotEmpty() &&
                    (programsState.value.isNotEmpty() || channel.streamId != null)
                ) {
                    ProgramGuide(
                        programsState.value,
                        programLoading.value,
                        programError.value,
                        true,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(28.dp, 28.dp, 28.dp, 84.dp)
                            .width(440.dp)
                            .background(
                                Panel.copy(alpha = .94f),
                                RoundedCornerShape(6.dp),
                            )
                            .padding(16.dp),
                    )
                }
            }
        }
    }
}

// The TV player's video surface: the player view, remote key handling, the OSD,
// the info banner, the buffering status, movie controls and the side panels.
@OptIn(UnstableApi::class)
@Composable
internal fun VideoSurface(
    modifier: Modifier,
    focusRequester: FocusRequester,
    player: ExoPlayer,
    channel: TvChannel,
    context: Context,
    scope: CoroutineScope,
    api: NorApi,
    playlist: TvPlaylist,
    token: String,
    guide: EpgGuide?,
    onPlayLive: () -> Unit,
    onPlayArchive: (TvProgram) -> Unit,
    fullscreen: Boolean,
    panelChannels: List<TvChannel>,
    onToggleControls: () -> Unit,
    favorites: FavoritesState?,
    ui: PlaybackUi,
    onRetry: () -> Unit,
    archiveProgram: TvProgram?,
    onStep: (Int) -> Unit,
    isMovie: Boolean,
    canTogglePlayerUi: Boolean,
    toggleAction: () -> Unit,
    controlsVisible: Boolean,
    liveChannels: List<TvChannel>,
    panel: MutableState<String?>,
    movieControls: MutableState<Boolean>,
    panelTitle: MutableState<String>,
    panelHint: MutableState<String>,
    osd: MutableState<String>,
    osdStamp: MutableState<Long>,
    panelItems: MutableState<List<PanelItem>>,
    resizeIndex: MutableState<Int>,
    playerView: MutableState<PlayerView?>,
    programmeMode: MutableState<Boolean>,
    panelStart: MutableState<Int>,
    hintsUntil: MutableState<Long>,
    numberBuffer: MutableState<String>,
    numberStamp: MutableState<Long>,
    movieControlsStamp: MutableState<Long>,
    vodItems: List<TvChannel>,
    info: ItemInfo?,
    bannerUntil: MutableState<Long>,
    fallbackPrograms: MutableState<List<TvProgram>>,
    onSeek: (Long) -> Unit = {},
) {
    // Key routing depends on what covers the video. With no panel and no movie controls, every key
    // press first restarts the hints, then handlers are tried in order: retry after a failure,
    // handleTvKey, movie OK, seek and play-pause, the generic OK toggle and channel stepping. With
    // a panel or controls open, only the color keys and Info are handled here; other keys pass to
    // the panel. isMovie is TvPlayer's vodMode, so archive programmes count too.
    Box(
        modifier
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                if (panel.value == null && !movieControls.value) {
                    // Any key press, handled or not, keeps the title and hint overlay up for
                    // another four seconds.
                    hintsUntil.value = System.currentTimeMillis() + 4000
                    // When playback has failed, OK in fullscreen retries before any other OK
                    // handler sees the key.
                    if (ui.failed && fullscreen && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                        onRetry()
                        true
                    } else if (
                        handleTvKey(
                            channel,
                            archiveProgram,
                            onStep,
                            favorites,
                            fullscreen,
                            panelChannels,
                            onToggleControls,
                            osd,
                            osdStamp,
                            panel,
                            player,
                            panelTitle,
                            panelHint,
                            panelItems,
                            resizeIndex,
                            playerView,
                            context,
                            programmeMode,
                            panelStart,
                            scope,
                            api,
                            playlist,
                            token,
                            guide,
                            onPlayLive,
                            onPlayArchive,
                            movieControls,
                            numberBuffer,
                            numberStamp,
                            event.nativeKeyEvent.keyCode
                        )
                    ) true else if (fullscreen && isMovie && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                        // OK in VOD fullscreen opens the movie controls; the stamp starts the
                        // auto-hide timer in TvPlayer.
                        movieControls.value = true
                        movieControlsStamp.value = System.currentTimeMillis()
                        true
                    } else if (fullscreen && isMovie && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)) {
                        // Seeks ten seconds and clamps at zero. Example: at 0:05 Left seeks to
                        // 0:00, not to −5 s.
                        val delta = if (event.key == Key.DirectionRight) 10_000L else -10_000L
                        player.seekTo((player.currentPosition + delta).coerceAtLeast(0L))
                        // onSeek gets the position the player reports right after seekTo.
                        onSeek(player.currentPosition)
                        // The minus sign is U+2212, not a hyphen.
                        showOsd(osd, osdStamp, if (delta > 0) "+10 s" else "\u221210 s")
                        true
                    } else if (fullscreen && isMovie && (event.key == Key.MediaPlayPause || event.key == Key.Spacebar)) {
                        // Play-pause flips on isPlaying, so a buffering player that is set to play
                        // counts as not playing and play() is called.
                        if (player.isPlaying) player.pause() else player.play()
                        true
                    } else if (canTogglePlayerUi && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                        // In the preview and in live fullscreen, OK runs the action TvPlayer
                        // chose, either entering fullscreen or going back to the preview.
                        toggleAction()
                        true
                    } else if (fullscreen && !controlsVisible && liveChannels.isNotEmpty() && archiveProgram == null) {
                        // Up steps to the previous channel (−1) and Down to the next (+1), only in
                        // live fullscreen with the list hidden and no archive programme; other
                        // keys fall through unhandled.
                        if (event.key == Key.DirectionUp || event.key == Key.DirectionDown) {
                            onStep(if (event.key == Key.DirectionUp) -1 else 1)
                            true
                        } else false
                    } else false
                } else {
                    val keyCode = event.nativeKeyEvent.keyCode
                    // Green closes movie controls and opens tracks, or closes the panel when
                    // tracks or diagnostics is open; from the programme panel it switches to
                    // tracks.
                    if (keyCode in GREEN_KEYS) {
                        movieControls.value = false
                        if (panel.value != "tracks" && panel.value != "diagnostics") {
                            openTracks(
                                player,
                                panelTitle,
                                panelHint,
                                panel,
                                osd,
                                osdStamp,
                                panelItems,
                                resizeIndex,
                                playerView,
                                channel,
                                context,
                                programmeMode,
                                panelStart
                            )
                        } else {
                            panel.value = null
                        }
                        true
                    } else if (keyCode == KeyEvent.KEYCODE_INFO && panel.value == "diagnostics") {
                        // Info closes diagnostics but does not open anything while another panel
                        // is up.
                        panel.value = null
                        true
                    } else if (keyCode in YELLOW_KEYS && channel.isLive) {
                        // Yellow opens the programme panel only for live channels; pressed again
                        // it closes it, and from tracks or diagnostics it switches to the
                        // programme panel.
                        movieControls.value = false
                        if (panel.value == "programme") {
                            panel.value = null
                        } else {
                            openProgramme(
                                channel,
                                scope,
                                osd,
                                osdStamp,
                                programmeMode,
                                panelTitle,
                                panelHint,
                                panelItems,
                                panel,
                                api,
                                playlist,
                                token,
                                guide,
                                onPlayLive,
                                onPlayArchive,
                                panelStart
                            )
                        }
                        true
                    } else if (keyCode in BLUE_KEYS && fullscreen && panelChannels.isNotEmpty()) {
                        // Blue closes any panel and the movie controls before toggling the list,
                        // so the list never opens underneath a panel.
                        movieControls.value = false
                        panel.value = null
                        onToggleControls()
                        true
                    } else if (keyCode in RED_KEYS) {
                        // Red toggles the favourite only when favourites exist here; otherwise the
                        // key is left unhandled.
                        if (favorites != null) {
                            favorites.toggle(channel)
                            true
                        } else false
                    } else false
                }
            }
                .focusable()
                .then(
                    if (fullscreen && isMovie) Modifier.clickable {
                        // A tap in VOD fullscreen opens movie controls the same way OK does.
                        movieControls.value = true
                        movieControlsStamp.value = System.currentTimeMillis()
                    } else if (canTogglePlayerUi) Modifier.clickable { toggleAction() } else Modifier
                )
    ) {
        // The factory (createPlayerView) stores the view in playerView so resizing can reach it.
        // onRelease detaches the player from a discarded view, and update reattaches it when the
        // player instance changes.
        AndroidView(
            factory = { viewContext -> createPlayerView(player, playerView, viewContext) },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
            update = { it.player = player }
        )

        // The title is always shown in the preview; in fullscreen only while hints are visible,
        // the banner is gone and movie controls are closed, so it never overlaps the banner.
        if (!fullscreen || (bannerUntil.value == 0L && hintsUntil.value > 0L && !movieControls.value)) Text(
            text = if (archiveProgram != null) "⏪ ${archiveProgram.title}" else channel.name,
            modifier = Modifier.align(Alignment.TopStart).padding(if (fullscreen) 28.dp else 14.dp),
            color = Paper,
            fontWeight = FontWeight.SemiBold,
            fontSize = if (fullscreen) 20.sp else 16.sp
        )

        // The hint line is always shown in the preview and in fullscreen follows the four-second
        // hint timer, with separate key lists for VOD and live.
        if (!fullscreen || (hintsUntil.value > 0L && !movieControls.value)) Text(
            text = when {
                !fullscreen -> "OK · cijeli ekran"
                isMovie -> "OK · meni   ◀▶ · 10 s   🔴 favorit   🟢 titlovi/audio   🔵 lista"
                else -> "OK · glavni ekran   ▲▼ · kanal   🔴 favorit   🟢 titlovi/audio   🟡 program/arhiva   🔵 kanali"
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(if (fullscreen) 28.dp else 10.dp)
                .background(Panel.copy(alpha = 0.88f), RoundedCornerShape(4.dp))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            color = Paper,
            fontSize = 13.sp
        )

        // The banner shows only in fullscreen while its timer runs and nothing else covers the
        // top-left corner.
        if (fullscreen && bannerUntil.value > 0L && !controlsVisible && panel.value == null) {
            // Prefer the guide's programmes for this channel, otherwise the fallback list
            val bannerPrograms = guide?.forChannel(channel)?.takeIf { it.isNotEmpty() }
                ?: fallbackPrograms.value
            // The guide's programmes for the channel are preferred; TvPlayer's fetched list is
            // used when the guide has none for it.
            InfoBanner(channel, bannerPrograms, Modifier.align(Alignment.TopStart).padding(28.dp))
        }

        // A blank string hides the OSD; TvPlayer's timer sets it to "" three seconds after each
        // message.
        if (osd.value.isNotBlank()) OsdMessage(
            osd.value,
            Modifier.align(Alignment.TopEnd).padding(if (fullscreen) 28.dp else 12.dp)
        )

        // A status message or buffering shows a centered box; a blank status during buffering
        // shows the loading text.
        if (ui.status.isNotBlank() || ui.buffering) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp)
                    .background(Panel.copy(alpha = 0.90f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = ui.status.ifBlank { "Učitavanje…" },
                    color = Paper,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = if (fullscreen) 20.sp else 15.sp
                )
                // The second line appears only after a failure and tells the user how to retry,
                // which differs between fullscreen and the preview.
                if (ui.failed) Text(
                    text = if (fullscreen) "OK · pokušaj ponovo   🟢 · dijagnostika   Nazad · lista" else "Izaberite kanal ponovo za novi pokušaj",
                    color = Muted,
                    fontSize = if (fullscreen) 15.sp else 13.sp
                )
            }
        }

        // The controls are drawn only for VOD fullscreen and are hidden while a panel is open.
        if (fullscreen && isMovie && movieControls.value && panel.value == null) MovieControls(
            player,
            if (archiveProgram != null) "⏪ ${archiveProgram.title}" else channel.name,
            {
                // The tracks action closes the controls first, so the panel opens without them
                // beneath it.
                movieControls.value = false
                openTracks(
                    player,
                    panelTitle,
                    panelHint,
                    panel,
                    osd,
                    osdStamp,
                    panelItems,
                    resizeIndex,
                    playerView,
                    channel,
                    context,
                    programmeMode,
                    panelStart
                )
            },
            {
                cycleResize(resizeIndex, playerView, osd, osdStamp)
                // Changing the picture format counts as activity, so the auto-hide timer restarts.
                movieControlsStamp.value = System.currentTimeMillis()
            },
            { movieControls.value = false },
            { movieControlsStamp.value = System.currentTimeMillis() },
            Modifier.align(Alignment.BottomCenter),
            if (vodItems.isNotEmpty()) {
                {
                    // The list action exists only when VOD items are present; with none, null is
                    // passed and no list button is offered.
                    movieControls.value = false
                    onToggleControls()
                }
            } else null,
            info
        )

        // The panel closes itself by setting panel to null; programmeMode decides how its rows are
        // drawn.
        if (panel.value != null) TvPanelList(
            panelTitle.value,
            panelHint.value,
            panelItems.value,
            panelStart.value,
            { panel.value = null },
            Modifier.align(Alignment.Center),
            programmeMode.value
        )
    }
}

/**
 * Flips the visibility and records the time of the interaction.
 */
private fun toggleControls(controlsVisible: MutableState<Boolean>, lastInteraction: MutableState<Long>) {
    controlsVisible.value = !controlsVisible.value
    lastInteraction.value = System.currentTimeMillis()
}

private fun runAction(action: () -> Unit) {
    action()
}

/**
 * The view is made non-focusable so key focus stays on the Compose Box that handles the remote
 * keys.
 */
private fun createPlayerView(
    player: ExoPlayer,
    playerView: MutableState<PlayerView?>,
    ctx: android.content.Context,
): PlayerView = PlayerView(ctx).apply {
    layoutParams = android.view.ViewGroup.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
    )
    // 0xFF000000 is opaque black, written as an ARGB Int.
    setShutterBackgroundColor(0xFF000000.toInt())
    setBackgroundColor(0xFF000000.toInt())
    useController = false
    // Both focus flags are cleared: one for key focus, one for focus in touch mode.
    isFocusable = false
    isFocusableInTouchMode = false
    this.player = player
    // The view is published to the state so cycleResize can reach it; the factory runs once per
    // view, so this holds the view now on screen.
    playerView.value = this
}

private fun detachPlayer(v: PlayerView) {
    v.player = null
}

private fun attachPlayer(player: ExoPlayer, v: PlayerView) {
    v.player = player
}

/**
 * Controls are hidden before the action runs, so a panel opened by the action is not covered by
 * them.
 */
private fun hideControlsThen(action: () -> Unit, controlsVisible: MutableState<Boolean>) {
    controlsVisible.value = false
    action()
}

private fun hideControlsAndOpenTracks(
    controlsVisible: MutableState<Boolean>,
    player: ExoPlayer,
    dialogTitle: MutableState<String>,
    dialogHint: MutableState<String>,
    panel: MutableState<String?>,
    statusMessage: MutableState<String>,
    statusTime: MutableState<Long>,
    panelItems: MutableState<List<PanelItem>>,
    resizeIndex: MutableState<Int>,
    playerView: MutableState<PlayerView?>,
    channel: TvChannel,
    context: Context,
    statsVisible: MutableState<Boolean>,
    diagTab: MutableState<Int>,
) {
    // Same order as hideControlsThen: hide the controls, then open tracks.
    controlsVisible.value = false
    openTracks(
        player, dialogTitle, dialogHint, panel, statusMessage, statusTime, panelItems,
        resizeIndex, playerView, channel, context, statsVisible, diagTab
    )
}

private fun cycleResizeAndTouch(
    resizeIndex: MutableState<Int>,
    playerView: MutableState<PlayerView?>,
    statusMessage: MutableState<String>,
    statusTime: MutableState<Long>,
    lastInteraction: MutableState<Long>,
) {
    // The interaction time is refreshed after the resize so any inactivity timer restarts.
    cycleResize(resizeIndex, playerView, statusMessage, statusTime)
    lastInteraction.value = System.currentTimeMillis()
}

private fun hideControls(controlsVisible: MutableState<Boolean>) {
    controlsVisible.value = false
}

private fun markInteraction(lastInteraction: MutableState<Long>) {
    lastInteraction.value = System.currentTimeMillis()
}

private fun closePanel(panel: MutableState<String?>) {
    panel.value = null
}

/**
 * Moves to the next of three resize modes and shows its name. Example: index 0 (fit) gives 1
 * (fill), and 2 (zoom) wraps to 0. If no view has been created yet, the index still advances and
 * the OSD still reports the mode.
 */
internal fun cycleResize(
    resizeIndex: MutableState<Int>,
    playerView: MutableState<PlayerView?>,
    statusMessage: MutableState<String>,
    statusTime: MutableState<Long>,
) {
    val modes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT to "automatski",
        AspectRatioFrameLayout.RESIZE_MODE_FILL to "razvuci",
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "uvećaj",
    )
    // The modulo keeps the index within 0 to 2 even if it was set beyond that.
    resizeIndex.value = (resizeIndex.value + 1) % modes.size
    playerView.value?.resizeMode = modes[resizeIndex.value].first
    showOsd(
        statusMessage,
        statusTime,
        "Format slike: ${modes[resizeIndex.value].second}",
    )
}

/**
 * Handles the channel, color, info and digit keys shared by the preview and fullscreen; returns
 * true when the key was used, so the caller stops looking for another handler. Channel and digit
 * keys are always consumed but act only on live content without an archive programme. Digits only
 * fill the buffer; the jump itself happens in TvPlayer after 1.6 s without a digit.
 */
internal fun handleTvKey(
    channel: TvChannel,
    currentProgramme: TvProgram?,
    onSwitchChannel: (Int) -> Unit,
    favorites: FavoritesState?,
    fullscreen: Boolean,
    channels: List<TvChannel>,
    onOpenList: () -> Unit,
    statusMessage: MutableState<String>,
    statusTime: MutableState<Long>,
    panel: MutableState<String?>,
    player: ExoPlayer,
    dialogTitle: MutableState<String>,
    dialogHint: MutableState<String>,
    panelItems: MutableState<List<PanelItem>>,
    resizeIndex: MutableState<Int>,
    playerView: MutableState<PlayerView?>,
    ctx: Context,
    programmeMode: MutableState<Boolean>,
    panelStart: MutableState<Int>,
    scope: CoroutineScope,
    client: NorApi,
    playlist: TvPlaylist,
    token: String,
    guide: EpgGuide?,
    onPlayLive: () -> Unit,
    onOpenCatchUp: (TvProgram) -> Unit,
    movieControls: MutableState<Boolean>,
    channelInput: MutableState<String>,
    digitTime: MutableState<Long>,
    keyCode: Int,
): Boolean {
    // Archive playback and on-demand items block channel switching, since there is no channel to
    // step to.
    val canSwitch = channel.isLive && currentProgramme == null
    return when (keyCode) {
        // Channel Up and Page Up step +1. The key is consumed even when switching is not allowed,
        // so it cannot trigger another action.
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> {
            if (canSwitch) {
                onSwitchChannel(1)
            }
            true
        }
        // Channel Down and Page Down step −1, consumed in the same way.
        KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
            if (canSwitch) {
                onSwitchChannel(-1)
            }
            true
        }
        in RED_KEYS -> {
            // Without a favourites state the OSD explains that favourites work from the list.
            if (favorites == null) {
                showOsd(statusMessage, statusTime, "Favoriti su dostupni u listi.")
            } else {
                favorites.toggle(channel)
            }
            true
        }
        in GREEN_KEYS -> {
            // Green toggles only the tracks panel; from any other panel it switches to tracks.
            if (panel.value == "tracks") {
                panel.value = null
            } else {
                openTracks(
                    player, dialogTitle, dialogHint, panel, statusMessage, statusTime, panelItems,
                    resizeIndex, playerView, channel, ctx, programmeMode, panelStart
                )
            }
            true
        }
        // Info and Guide toggle diagnostics; from any other panel they switch to diagnostics.
        KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE -> {
            if (panel.value == "diagnostics") {
                panel.value = null
            } else {
                openDiagnostics(
                    channel, ctx, player, dialogTitle, dialogHint, panelItems,
                    programmeMode, panelStart, panel
                )
            }
            true
        }
        in YELLOW_KEYS -> {
            if (panel.value == "programme") {
                panel.value = null
            } else {
                openProgramme(
                    channel, scope, statusMessage, statusTime, programmeMode, dialogTitle, dialogHint,
                    panelItems, panel, client, playlist, token, guide, onPlayLive, onOpenCatchUp, panelStart
                )
            }
            true
        }
        in BLUE_KEYS -> {
            // Blue opens the channel list only in fullscreen with channels present; otherwise it
            // cycles the picture format.
            if (fullscreen && channels.isNotEmpty()) {
                // The movie controls and any panel are closed first so the list opens over a clear screen.
                movieControls.value = false
                panel.value = null
                onOpenList()
            } else {
                cycleResize(resizeIndex, playerView, statusMessage, statusTime)
            }
            true
        }
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
            // Example: buffer "123" plus 4 gives "1234"; a fifth digit 5 finds four digits, clears
            // the buffer and starts again at "5".
            if (canSwitch) {
                // Direktan unos broja kanala, najviše četiri cifre
                if (channelInput.value.length >= 4) channelInput.value = ""
                // Android's 0 to 9 key codes are consecutive, so subtracting KEYCODE_0 gives the
                // digit, which is added as text.
                channelInput.value += (keyCode - KeyEvent.KEYCODE_0)
                // The new stamp restarts TvPlayer's commit timer, so each digit extends the wait.
                digitTime.value = System.currentTimeMillis()
                // The trailing underscore in the OSD shows that more digits can still follow.
                showOsd(statusMessage, statusTime, "Kanal ${channelInput.value}_")
            }
            true
        }
        else -> false
    }
}

private fun getPrograms(programs: MutableState<List<TvProgram>>): List<TvProgram> = programs.value

private fun setPrograms(programs: MutableState<List<TvProgram>>, value: List<TvProgram>) {
    programs.value = value
}

private fun getProgrammeOpen(programmeOpen: MutableState<Boolean>): Boolean = programmeOpen.value

private fun setProgrammeOpen(programmeOpen: MutableState<Boolean>, value: Boolean) {
    programmeOpen.value = value
}

private fun getPanel(panel: MutableState<String?>): String? = panel.value

private fun setPanel(panel: MutableState<String?>, value: String?) {
    panel.value = value
}

private fun getPanelItems(panelItems: MutableState<List<PanelItem>>): List<PanelItem> = panelItems.value

private fun setPanelItems(panelItems: MutableState<List<PanelItem>>, value: List<PanelItem>) {
    panelItems.value = value
}

private fun getDialogTitle(dialogTitle: MutableState<String>): String = dialogTitle.value

private fun setDialogTitle(dialogTitle: MutableState<String>, value: String) {
    dialogTitle.value = value
}

private fun getDialogHint(dialogHint: MutableState<String>): String = dialogHint.value

private fun setDialogHint(dialogHint: MutableState<String>, value: String) {
    dialogHint.value = value
}

private fun getDiagTab(diagTab: MutableState<Int>): Int = diagTab.value

private fun setDiagTab(diagTab: MutableState<Int>, value: Int) {
    diagTab.value = value
}

private fun getStatsVisible(statsVisible: MutableState<Boolean>): Boolean = statsVisible.value

private fun setStatsVisible(statsVisible: MutableState<Boolean>, value: Boolean) {
    statsVisible.value = value
}

private fun getStatusMessage(statusMessage: MutableState<String>): String = statusMessage.value

private fun setStatusMessage(statusMessage: MutableState<String>, value: String) {
    statusMessage.value = value
}

private fun getPendingTime(pendingTime: MutableState<Long>): Long = pendingTime.value

private fun setPendingTime(pendingTime: MutableState<Long>, value: Long) {
    pendingTime.value = value
}

private fun getLastShown(lastShown: MutableState<Long>): Long = lastShown.value

private fun setLastShown(lastShown: MutableState<Long>, value: Long) {
    lastShown.value = value
}

private fun getChannelInput(channelInput: MutableState<String>): String = channelInput.value

private fun setChannelInput(channelInput: MutableState<String>, value: String) {
    channelInput.value = value
}

private fun getDigitTime(digitTime: MutableState<Long>): Long = digitTime.value

private fun setDigitTime(digitTime: MutableState<Long>, value: Long) {
    digitTime.value = value
}

private fun getResizeIndex(resizeIndex: MutableState<Int>): Int = resizeIndex.value

private fun setResizeIndex(resizeIndex: MutableState<Int>, value: Int) {
    resizeIndex.value = value
}

private fun getPlayerView(playerView: MutableState<PlayerView?>): PlayerView? = playerView.value

private fun setPlayerView(playerView: MutableState<PlayerView?>, value: PlayerView?) {
    playerView.value = value
}

private fun getLastTick(lastTick: MutableState<Long>): Long = lastTick.value

private fun setLastTick(lastTick: MutableState<Long>, value: Long) {
    lastTick.value = value
}

private fun getControlsVisible(controlsVisible: MutableState<Boolean>): Boolean = controlsVisible.value

private fun setControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

private fun getLastInteraction(lastInteraction: MutableState<Long>): Long = lastInteraction.value

private fun setLastInteraction(lastInteraction: MutableState<Long>, value: Long) {
    lastInteraction.value = value
}

/**
 * The caller's dismiss action runs before the tracks panel opens, so the panel is not drawn under
 * the list.
 */
private fun dismissAndOpenTracks(
    onDismiss: () -> Unit,
    player: ExoPlayer,
    dialogTitle: MutableState<String>,
    dialogHint: MutableState<String>,
    panel: MutableState<String?>,
    statusMessage: MutableState<String>,
    statusTime: MutableState<Long>,
    panelItems: MutableState<List<PanelItem>>,
    resizeIndex: MutableState<Int>,
    playerView: MutableState<PlayerView?>,
    channel: TvChannel,
    context: Context,
    programmeMode: MutableState<Boolean>,
    panelStart: MutableState<Int>,
) {
    onDismiss()
    openTracks(
        player, dialogTitle, dialogHint, panel, statusMessage, statusTime, panelItems,
        resizeIndex, playerView, channel, context, programmeMode, panelStart
    )
}

// Uživo: ako je već aktivno samo zatvara meni, inače prebacuje vrstu sadržaja
private fun openLive(kind: TvContentKind, onDismiss: () -> Unit, onSelectKind: (TvContentKind) -> Unit) {
    val live = TvContentKind.LIVE
    if (kind == live) {
        onDismiss()
    } else {
        onSelectKind(live)
    }
}

private fun openMovies(onSelectKind: (TvContentKind) -> Unit) {
    onSelectKind(TvContentKind.MOVIES)
}

private fun openSeries(onSelectKind: (TvContentKind) -> Unit) {
    onSelectKind(TvContentKind.SERIES)
}

/**
 * Uses the same group-name-URL format as the list and grid keys.
 */
private fun channelKey(channel: TvChannel): Any = "${channel.group}:${channel.name}:${channel.url}"

/**
 * Fills the shared panel states with a diagnostics view for the channel. Title, hint and rows are
 * written before the panel name, so the panel has its content by the time it reads as open.
 */
internal fun openDiagnostics(
    channel: TvChannel,
    context: Context,
    player: ExoPlayer,
    dialogTitle: MutableState<String>,
    dialogHint: MutableState<String>,
    panelItems: MutableState<List<PanelItem>>,
    programmeMode: MutableState<Boolean>,
    panelStart: MutableState<Int>,
    panel: MutableState<String?>,
) {
    dialogTitle.value = "Dijagnostika — ${channel.name}"
    dialogHint.value = "Ko je kriv kad kanal ne radi: provajder, mreža ili TV. \ud83d\udfe2 ili Nazad zatvara."
    // The URL comes from the player's loaded item, which may differ from channel.url, and is null
    // when nothing is loaded.
    val streamUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
    panelItems.value = diagnosticItems(context, player, channel, streamUrl)
    // Diagnostics rows are drawn as a plain list, not as programme rows.
    programmeMode.value = false
    // Diagnostics always opens with focus on row 1, below the header, whatever was shown before.
    panelStart.value = 1
    // Setting the name last opens the panel; handleTvKey and VideoSurface then treat a second Info
    // or Green press as closing it.
    panel.value = "diagnostics"
}
