@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope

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
    channels: List<TvChannel>,
    info: ItemInfo?,
    bannerUntil: MutableState<Long>,
    fallbackPrograms: MutableState<List<TvProgram>>,
    onSeek: (Long) -> Unit = {},
) {
    Box(
        modifier
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Keys go to the playback handlers only while no panel and no movie controls are
                // open. Otherwise only the colour keys and INFO are handled here, and every other
                // key returns false so the open overlay keeps its own navigation.
                if (panel.value == null && !movieControls.value) {
                    // Every key press pushes the hint timestamp 4000 ms ahead. A positive value
                    // shows the key hints and, when no banner is up, the channel title.
                    hintsUntil.value = System.currentTimeMillis() + 4000
                    // A failed stream in fullscreen uses OK for a retry. This is checked before
                    // the shared key handler, which would otherwise take OK.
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
                        // Reached only after the shared handler declined the key, so OK opens the
                        // movie controls. The stamp records when they were opened.
                        movieControls.value = true
                        movieControlsStamp.value = System.currentTimeMillis()
                        true
                    } else if (fullscreen && isMovie && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)) {
                        // Left and right seek 10 s, clamped at zero: at 4 s, left seeks to 0
                        // rather than to -6 s.
                        val delta = if (event.key == Key.DirectionRight) 10_000L else -10_000L
                        player.seekTo((player.currentPosition + delta).coerceAtLeast(0L))
                        onSeek(player.currentPosition)
                        showOsd(osd, osdStamp, if (delta > 0) "+10 s" else "\u221210 s")
                        true
                    } else if (fullscreen && isMovie && (event.key == Key.MediaPlayPause || event.key == Key.Spacebar)) {
                        if (player.isPlaying) player.pause() else player.play()
                        true
                    } else if (canTogglePlayerUi && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                        toggleAction()
                        true
                    } else if (fullscreen && !controlsVisible && liveChannels.isNotEmpty() && archiveProgram == null) {
                        if (event.key == Key.DirectionUp || event.key == Key.DirectionDown) {
                            onStep(if (event.key == Key.DirectionUp) -1 else 1)
                            true
                        } else false
                    } else false
                } else {
                    val keyCode = event.nativeKeyEvent.keyCode
                    // Green opens the tracks panel, or closes it when the tracks or diagnostics
                    // panel is already open. Movie controls are cleared so they do not come back
                    // once the panel closes.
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
                        panel.value = null
                        true
                    } else if (keyCode in YELLOW_KEYS && channel.isLive) {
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
                        movieControls.value = false
                        panel.value = null
                        onToggleControls()
                        true
                    } else if (keyCode in RED_KEYS) {
                        // Without a favourites state the red key returns false, so it passes on
                        // unhandled.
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

        // In fullscreen the title shows only while the hints are active, no banner is showing and
        // no movie controls are open. Outside fullscreen it always shows.
        if (!fullscreen || (bannerUntil.value == 0L && hintsUntil.value > 0L && !movieControls.value)) Text(
            text = if (archiveProgram != null) "⏪ ${archiveProgram.title}" else channel.name,
            modifier = Modifier.align(Alignment.TopStart).padding(if (fullscreen) 28.dp else 14.dp),
            color = Paper,
            fontWeight = FontWeight.SemiBold,
            fontSize = if (fullscreen) 20.sp else 16.sp
        )

        // The key hints follow the same timestamp but do not depend on the banner.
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

        // The banner stays hidden while the controls or a panel are visible.
        if (fullscreen && bannerUntil.value > 0L && !controlsVisible && panel.value == null) {
            // Prefer the guide's programmes for this channel, otherwise the fallback list
            val bannerPrograms = guide?.forChannel(channel)?.takeIf { it.isNotEmpty() }
                ?: fallbackPrograms.value
            // The guide's list is used only when it is non-empty. An empty result falls back to
            // the fallback list.
            InfoBanner(channel, bannerPrograms, Modifier.align(Alignment.TopStart).padding(28.dp))
        }

        if (osd.value.isNotBlank()) OsdMessage(
            osd.value,
            Modifier.align(Alignment.TopEnd).padding(if (fullscreen) 28.dp else 12.dp)
        )

        // Buffering alone shows the box as well. A blank status then falls back to the loading
        // text.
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
                // The retry hint matches the key handling: OK retries only in fullscreen, so
                // outside fullscreen the user is told to pick the channel again.
                if (ui.failed) Text(
                    text = if (fullscreen) "OK · pokušaj ponovo   🟢 · dijagnostika   Nazad · lista" else "Izaberite kanal ponovo za novi pokušaj",
                    color = Muted,
                    fontSize = if (fullscreen) 15.sp else 13.sp
                )
            }
        }

        // Movie controls draw only when no panel is open. Opening the tracks panel from them
        // clears the flag first.
        if (fullscreen && isMovie && movieControls.value && panel.value == null) MovieControls(
            player,
            if (archiveProgram != null) "⏪ ${archiveProgram.title}" else channel.name,
            {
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
                // Resizing refreshes the controls stamp, like any other interaction with the
                // controls.
                cycleResize(resizeIndex, playerView, osd, osdStamp)
                movieControlsStamp.value = System.currentTimeMillis()
            },
            { movieControls.value = false },
            { movieControlsStamp.value = System.currentTimeMillis() },
            Modifier.align(Alignment.BottomCenter),
            if (channels.isNotEmpty()) {
                {
                    movieControls.value = false
                    onToggleControls()
                }
            } else null,
            info
        )

        // A null panel key means no panel is open. The close callback simply resets it.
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
