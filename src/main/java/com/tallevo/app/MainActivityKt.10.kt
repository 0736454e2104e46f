@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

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
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // These three are keyed by playlist and channel URL, so switching channels starts with an
    // empty guide, no loading flag and no error.
    val programsState = remember(playlist.id, channel.url) { mutableStateOf<List<TvProgram>>(emptyList()) }
    val programLoading = remember(playlist.id, channel.url) { mutableStateOf(false) }
    val programError = remember(playlist.id, channel.url) { mutableStateOf("") }
    val panel = remember { mutableStateOf<String?>(null) }
    val panelItems = remember { mutableStateOf<List<PanelItem>>(emptyList()) }
    val panelTitle = remember { mutableStateOf("") }
    val panelHint = remember { mutableStateOf("") }
    val panelStart = remember { mutableStateOf(0) }
    val programmeMode = remember { mutableStateOf(true) }
    val osd = remember { mutableStateOf("") }
    val osdStamp = remember { mutableStateOf(0L) }
    val bannerUntil = remember { mutableStateOf(0L) }
    val numberBuffer = remember { mutableStateOf("") }
    val numberStamp = remember { mutableStateOf(0L) }
    val resizeIndex = remember { mutableStateOf(0) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    val hintsUntil = remember { mutableStateOf(System.currentTimeMillis() + 4_000) }
    val movieControls = remember { mutableStateOf(false) }
    val movieControlsStamp = remember { mutableStateOf(0L) }
    // VOD mode covers any non-live item and an archive programme, and also fullscreen with no
    // channel list, which is the movie-only listing.
    val vodMode = !channel.isLive || program != null || (fullscreen && channels.isEmpty())
    val videoFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    // The live channel list wins. vodItems are used only when there are no channels.
    val allChannelsForType = channels.takeIf(List<*>::isNotEmpty)
        ?: vodItems
    val favorites = LocalFavorites.current
    val rules = LocalCategoryRules.current
    val favoriteKeys = favorites?.keys

    val availableGroups = remember(allChannelsForType, favoriteKeys, rules) {
        // "Sve" is removed here because it is always put first below, so it appears exactly once.
        val real = allChannelsForType.asSequence().map { it.group }
            .filterNot { it == "Sve" }
            .distinct()
            .sorted().toList()
        // Category rules may replace the detected group list.
        val cleaned = rules?.groupsFor(real) ?: real
        (listOf("Sve") + cleaned).withFavoritesGroup(allChannelsForType, favorites)
    }
    val favoriteOrder = favorites?.order
    val displayedChannels = remember(allChannelsForType, selectedGroup, favoriteOrder) {
        val inSelectedGroup = allChannelsForType.filter { inGroup(it, selectedGroup, favorites) }
        // Only the favourites group is reordered by the favourites order. Other groups keep the
        // source order.
        if (selectedGroup == "★ Favoriti" && favorites != null) favorites.sorted(inSelectedGroup)
        else inSelectedGroup
    }

    // now is a key so the cached guide is filtered again as time passes and ended programmes
    // fall out.
    LaunchedEffect(channel.url, channel.streamId, playlist.id, token, guide, now) {
        // Keeps at most 5 programmes that have not ended yet. If any remain, the network load is
        // skipped.
        val cached = guide?.forChannel(channel)
            ?.filter { it.endMillis > System.currentTimeMillis() }
            .orEmpty()
            .take(5)
        if (cached.isNotEmpty()) {
            programsState.value = cached
            programError.value = ""
            return@LaunchedEffect
        }
        // Without a stream id there is nothing to request, so the state stays empty.
        if (channel.streamId == null) return@LaunchedEffect
        programLoading.value = true
        programError.value = ""
        try {
            programsState.value = api.loadEpg(playlist, channel, token)
        } catch (exc: Exception) {
            // Falls back to a fixed message when the exception has no message.
            programError.value = exc.message ?: "Programski vodič trenutno nije dostupan."
            onError(programError.value)
        } finally {
            programLoading.value = false
        }
    }

    LaunchedEffect(channel.url, fullscreen) {
        // The channel banner shows only for live channels in fullscreen. The hints show for 4 s on
        // every channel or mode change.
        if (fullscreen && channel.isLive) bannerUntil.value = System.currentTimeMillis() + 4_000
        hintsUntil.value = System.currentTimeMillis() + 4_000
        onStarted()
    }

    LaunchedEffect(channel.url, fullscreen, program) {
        if (!fullscreen || channel.isLive || program != null) return@LaunchedEffect
        val saved = ResumeStore.get(channel.url)
        // Wait up to 15 s for the player to report a duration.
        var attempts = 0
        // Polls every 250 ms, at most 60 times (about 15 s), so the resume check below can compare
        // against a real duration.
        while (player.duration <= 0L && attempts < 60) {
            delay(250L)
            attempts++
        }
        // Resumes only when playback is still within its first 10 s and the saved point is before
        // 95% of the duration. A 100-minute film (6 000 000 ms) resumes only from points below 5
        // 700 000 ms.
        if (saved != null && player.currentPosition < 10_000L &&
            saved.positionMs < player.duration * 0.95
        ) {
            player.seekTo(saved.positionMs)
            showOsd(
                osd,
                osdStamp,
                "▶ Nastavljeno od ${formatPlayTime(saved.positionMs)} · ⏮ u meniju za početak",
            )
        }
        // Saves the position every 5 s until the effect is cancelled by a change of channel,
        // fullscreen or archive programme.
        while (true) {
            delay(5_000L)
            // Saves only while the player still holds this channel's URL, so a position from
            // another item is never stored under this URL.
            if (player.duration > 0L &&
                player.currentMediaItem?.localConfiguration?.uri?.toString() == channel.url
            ) {
                ResumeStore.save(context, channel, player.currentPosition, player.duration)
            }
        }
    }

    LaunchedEffect(hintsUntil.value) {
        val delayMs = hintsUntil.value - System.currentTimeMillis()
        if (delayMs > 0) delay(delayMs)
        hintsUntil.value = 0L
    }

    LaunchedEffect(movieControlsStamp.value, movieControls.value) {
        if (!movieControls.value) return@LaunchedEffect
        delay(6_000L)
        // Each stamp change restarts this effect. The check hides the controls only if nothing
        // refreshed the stamp in the last ~6 s, with 100 ms of slack for timing between the stamp
        // and the delay.
        if (System.currentTimeMillis() - movieControlsStamp.value >= 5_900L) {
            movieControls.value = false
        }
    }

    // Both handlers can be enabled at once. The one registered later, for the panel, takes
    // precedence, so Back closes the panel before it hides the movie controls.
    BackHandler(movieControls.value) { movieControls.value = false }
    BackHandler(panel.value != null) { panel.value = null }

    // Zero is the initial stamp and means no OSD was shown yet.
    LaunchedEffect(osdStamp.value) {
        if (osdStamp.value <= 0L) return@LaunchedEffect
        delay(3_000L)
        osd.value = ""
    }

    // Each new numberStamp cancels and restarts the 1.6 s wait, so the jump happens only after
    // input pauses. A buffer that is not a number is dropped without a jump.
    LaunchedEffect(numberStamp.value) {
        if (numberStamp.value <= 0L) return@LaunchedEffect
        delay(1_600L)
        numberBuffer.value.toIntOrNull()?.let(onJumpToNumber)
        numberBuffer.value = ""
    }

    // Clears the banner only after actually waiting. A deadline already in the past leaves the
    // value unchanged.
    LaunchedEffect(bannerUntil.value) {
        val delayMs = bannerUntil.value - System.currentTimeMillis()
        if (delayMs > 0) {
            delay(delayMs)
            bannerUntil.value = 0L
        }
    }

    // Moves focus to match what is on screen. With controls visible it goes to the first category,
    // and with them hidden it goes to the video so key events reach it.
    LaunchedEffect(fullscreen, controlsVisible, panel.value, movieControls.value) {
        if (panel.value == null && !movieControls.value && fullscreen) {
            if (controlsVisible && allChannelsForType.isNotEmpty()) {
                // requestFocus throws when its requester is not attached. categoryFocus is
                // attached only to the first group row, which exists only while the panel is
                // shown.
                runCatching { categoryFocus.requestFocus() }
            } else if (!controlsVisible) {
                runCatching { videoFocus.requestFocus() }
            }
        }
    }

    // Live controls are off only for the fullscreen movie-only listing.
    val liveControls = !(fullscreen && channels.isEmpty())
    // Sends preview to fullscreen, sends fullscreen with a channel list back to preview, and
    // otherwise closes the panel.
    val playerAction =
        if (!fullscreen) onClick
        else if (channels.isNotEmpty()) onReturnToPreview
        else onClosePanel

    val playerModifier =
        if (fullscreen) Modifier.fillMaxSize()
        else Modifier.fillMaxWidth().aspectRatio(16f / 9f)

    if (!fullscreen) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            VideoSurface(
                playerModifier, videoFocus, player, channel, context, coroutineScope, api, playlist, token,
                guide, onBack, onProgramClick, fullscreen, allChannelsForType, onClosePanel, favorites, ui, onRetry,
                program, onStep, vodMode, liveControls, playerAction, controlsVisible, channels, panel,
                movieControls, panelTitle, panelHint, osd, osdStamp, panelItems, resizeIndex, playerView,
                programmeMode, panelStart, hintsUntil, numberBuffer, numberStamp, movieControlsStamp, vodItems,
                itemInfo, bannerUntil, programsState, onSeek,
            )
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
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
                .onPreviewKeyEvent { event ->
                    // Back closes the open panel before anything else sees it.
                    if (controlsVisible && event.type == KeyEventType.KeyDown && event.key == Key.Back) {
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
            VideoSurface(
                playerModifier, videoFocus, player, channel, context, coroutineScope, api, playlist, token,
                guide, onBack, onProgramClick, fullscreen, allChannelsForType, onClosePanel, favorites, ui, onRetry,
                program, onStep, vodMode, liveControls, playerAction, controlsVisible, channels, panel,
                movieControls, panelTitle, panelHint, osd, osdStamp, panelItems, resizeIndex, playerView,
                programmeMode, panelStart, hintsUntil, numberBuffer, numberStamp, movieControlsStamp, vodItems,
                itemInfo, bannerUntil, programsState, onSeek,
            )

            // Same condition as the panel below, so the legend and the panel appear and disappear
            // together.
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
                        FocusButton(
                            if (channels.isEmpty()) "Zatvori listu" else "Nazad na pregled",
                            if (channels.isEmpty()) onClosePanel else onReturnToPreview,
                            Modifier.fillMaxWidth(),
                        )
                        FocusButton("💬 Titlovi i audio", {
                            dismissAndOpenTracks(
                                onClosePanel, player, panelTitle, panelHint, panel, osd, osdStamp, panelItems,
                                resizeIndex, playerView, channel, context, programmeMode, panelStart,
                            )
                        }, Modifier.fillMaxWidth())
                        FocusButton(
                            "📺 Uživo",
                            {
                                if (contentKind == TvContentKind.LIVE) onClosePanel()
                                else onOpenMovieSection(TvContentKind.LIVE)
                            },
                            Modifier.fillMaxWidth(),
                            if (contentKind == TvContentKind.LIVE) "Ovdje ste" else null,
                        )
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
                // The guide overlay is shown only in the live channel listing, not in the movie
                // listing.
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
