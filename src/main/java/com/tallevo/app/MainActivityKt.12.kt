@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope

/**
 * Toggling also restarts the interaction timestamp, so the new state counts as fresh activity.
 */
private fun toggleControls(controlsVisible: MutableState<Boolean>, lastInteraction: MutableState<Long>) {
    controlsVisible.value = !controlsVisible.value
    lastInteraction.value = System.currentTimeMillis()
}

private fun runAction(action: () -> Unit) {
    action()
}

internal fun createPlayerView(
    player: ExoPlayer,
    playerView: MutableState<PlayerView?>,
    ctx: android.content.Context,
): PlayerView = PlayerView(ctx).apply {
    layoutParams = android.view.ViewGroup.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
    )
    // Black shutter and background show black instead of the default colour before the first
    // frame.
    setShutterBackgroundColor(0xFF000000.toInt())
    setBackgroundColor(0xFF000000.toInt())
    // The built-in controller is off.
    useController = false
    // A non-focusable view cannot take key focus, so remote keys are not consumed by the player
    // view.
    isFocusable = false
    isFocusableInTouchMode = false
    this.player = player
    // This also publishes the new view into the shared state, which cycleResize uses.
    playerView.value = this
}

private fun detachPlayer(v: PlayerView) {
    v.player = null
}

private fun attachPlayer(player: ExoPlayer, v: PlayerView) {
    v.player = player
}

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
    // Controls are hidden before the tracks panel opens so both are not on screen at once.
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
    cycleResize(resizeIndex, playerView, statusMessage, statusTime)
    // The timestamp is updated after the resize, so the format change counts as user activity.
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
    // The index advances before it is applied, so from FIT (0) the first press gives FILL (1), and
    // ZOOM (2) wraps to 0.
    resizeIndex.value = (resizeIndex.value + 1) % modes.size
    // With no view yet, the index still advances and the message still shows, so the mode is out
    // of step until a view picks it up.
    playerView.value?.resizeMode = modes[resizeIndex.value].first
    showOsd(
        statusMessage,
        statusTime,
        "Format slike: ${modes[resizeIndex.value].second}",
    )
}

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
    statsVisible: MutableState<Boolean>,
    diagTab: MutableState<Int>,
    scope: CoroutineScope,
    client: NorApi,
    playlist: TvPlaylist,
    playlistKey: String,
    guide: EpgGuide?,
    onLoadGuide: () -> Unit,
    onOpenCatchUp: (TvProgram) -> Unit,
    controlsVisible: MutableState<Boolean>,
    channelInput: MutableState<String>,
    digitTime: MutableState<Long>,
    keyCode: Int,
): Boolean {
    // Switching is allowed only on live channels with no programme selected; otherwise channel and
    // digit keys are still consumed but do nothing.
    val canSwitch = channel.isLive && currentProgramme == null
    return when (keyCode) {
        // This returns true even when switching is blocked, so the key never falls through to
        // other handlers.
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> {
            if (canSwitch) {
                onSwitchChannel(1)
            }
            true
        }
        KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
            if (canSwitch) {
                onSwitchChannel(-1)
            }
            true
        }
        in RED_KEYS -> {
            // Without a favourites state, red only shows a message, and the key is still consumed.
            if (favorites == null) {
                showOsd(statusMessage, statusTime, "Favoriti su dostupni u listi.")
            } else {
                favorites.toggle(channel)
            }
            true
        }
        in GREEN_KEYS -> {
            // Green, info and yellow each toggle their own panel: pressing the key again while its
            // panel is open closes it.
            if (panel.value == "tracks") {
                panel.value = null
            } else {
                openTracks(
                    player, dialogTitle, dialogHint, panel, statusMessage, statusTime, panelItems,
                    resizeIndex, playerView, channel, ctx, statsVisible, diagTab
                )
            }
            true
        }
        KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE -> {
            if (panel.value == "diagnostics") {
                panel.value = null
            } else {
                openDiagnostics(
                    channel, ctx, player, dialogTitle, dialogHint, panelItems,
                    statsVisible, diagTab, panel
                )
            }
            true
        }
        in YELLOW_KEYS -> {
            if (panel.value == "programme") {
                panel.value = null
            } else {
                openProgramme(
                    channel, scope, statusMessage, statusTime, statsVisible, dialogTitle, dialogHint,
                    panelItems, panel, client, playlist, playlistKey, guide, onLoadGuide, onOpenCatchUp, diagTab
                )
            }
            true
        }
        in BLUE_KEYS -> {
            // Blue opens the channel list only in fullscreen with channels present; otherwise it
            // cycles the picture format.
            if (fullscreen && channels.isNotEmpty()) {
                // Controls and any panel are closed first so the list opens over a clear screen.
                controlsVisible.value = false
                panel.value = null
                onOpenList()
            } else {
                cycleResize(resizeIndex, playerView, statusMessage, statusTime)
            }
            true
        }
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
            // Digits are ignored entirely when switching is not allowed, so no partial number
            // builds up.
            if (canSwitch) {
                // Direktan unos broja kanala, najviše četiri cifre
                if (channelInput.value.length >= 4) channelInput.value = ""
                // Key codes 0 to 9 are contiguous, so subtracting KEYCODE_0 gives the digit, e.g.
                // KEYCODE_5 (12) minus KEYCODE_0 (7) is 5. A fifth digit starts a new number:
                // "1234" then 7 gives "7".
                channelInput.value += (keyCode - KeyEvent.KEYCODE_0)
                // This records when the last digit was typed.
                digitTime.value = System.currentTimeMillis()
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

private fun getSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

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

internal fun dismissAndOpenTracks(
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
    statsVisible: MutableState<Boolean>,
    diagTab: MutableState<Int>,
) {
    // The caller's dismissal runs before the tracks panel is filled.
    onDismiss()
    openTracks(
        player, dialogTitle, dialogHint, panel, statusMessage, statusTime, panelItems,
        resizeIndex, playerView, channel, context, statsVisible, diagTab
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
 * Two channels with the same group, name and URL get the same key. A colon inside any field can
 * also make different channels' keys equal.
 */
private fun channelKey(channel: TvChannel): Any = "${channel.group}:${channel.name}:${channel.url}"

internal fun openDiagnostics(
    channel: TvChannel,
    context: Context,
    player: ExoPlayer,
    dialogTitle: MutableState<String>,
    dialogHint: MutableState<String>,
    panelItems: MutableState<List<PanelItem>>,
    statsVisible: MutableState<Boolean>,
    diagTab: MutableState<Int>,
    panel: MutableState<String?>,
) {
    dialogTitle.value = "Dijagnostika — ${channel.name}"
    dialogHint.value = "Ko je kriv kad kanal ne radi: provajder, mreža ili TV. \ud83d\udfe2 ili Nazad zatvara."
    // This is null when nothing is loaded; diagnosticItems receives it as is.
    val streamUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
    panelItems.value = diagnosticItems(context, player, channel, streamUrl)
    statsVisible.value = false
    // Diagnostics always opens on tab 1 with stats hidden, whatever was shown before.
    diagTab.value = 1
    // The panel is set last, so it opens with the title, hint and items already filled.
    panel.value = "diagnostics"
}
