@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared colour palette for these screens.
 */
/**
 * Start screen listing saved playlists. The cache map is keyed by playlist id.
 */
@Composable
private fun HomeScreen(
    playlists: List<TvPlaylist>,
    cache: Map<String, String>,
    importing: Boolean,
    status: String,
    onOpen: (TvPlaylist) -> Unit,
    onDeleteAll: () -> Unit,
    onAdd: () -> Unit,
    onRefresh: () -> Unit
) {
    // The empty-state box and the playlist list both use weight(1f), so either one fills whatever
    // height is left below the buttons and the status line.
    Column(modifier = Modifier.fillMaxSize().padding(56.dp, 34.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Text("Moj NoriTV", fontSize = 34.sp, fontWeight = FontWeight.W600)
        Text(
            "Odaberite listu za gledanje. Podatke učitava TV skeniranjem Barcode/QR koda ili IPTV URL-a.",
            color = Muted, fontSize = 15.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Only the label changes while importing; this button stays enabled, unlike the
            // refresh button next to it.
            FocusButton(if (importing) "Učitavam…" else "+ Dodaj / skeniraj listu", onAdd, Modifier.width(270.dp))
            FocusButton("↻ Osvježi listu", onRefresh, Modifier.width(220.dp), enabled = !importing)
            if (playlists.isNotEmpty()) {
                FocusButton("Izbriši sve liste", onDeleteAll, Modifier.width(200.dp))
            }
        }
        if (status.isNotEmpty()) Text(status, color = Lime, fontSize = 15.sp)
        if (playlists.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().weight(1f).background(Panel, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text("Još nemate nijednu listu.\nPritisnite \u201e+ Dodaj listu\u201c pa skenirajte kod sa telefona.", textAlign = TextAlign.Center, fontSize = 19.sp, color = Paper)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by id keeps each row's state and focus tied to its playlist when the list
                // changes. Compose lazy lists throw on duplicate keys, so playlist ids must be
                // unique.
                items(playlists, key = { it.id }) { playlist ->
                    val updatedAt = cache[playlist.id]?.toLongOrNull()
                    FocusButton(
                        playlist.name,
                        onClick = { onOpen(playlist) },
                        modifier = Modifier.fillMaxWidth(),
                        subtitle = if (updatedAt != null)
                            "Sačuvana ${formatUpdatedAt(updatedAt)}" else "Lista još nije preuzeta",
                    )
                }
            }
        }
    }
}

@Composable
fun LiveChannelScreen(
    playlist: TvPlaylist,
    player: ExoPlayer,
    channels: List<TvChannel>,
    selectedGroup: String,
    searchQuery: String,
    selectedChannel: TvChannel?,
    selectedIndex: Int,
    loading: Boolean,
    refreshing: Boolean,
    status: String,
    lastUpdatedAt: Long?,
    api: NorApi,
    streamUrl: String,
    epgGuide: EpgGuide?,
    epgNow: Long,
    hasVod: Boolean,
    archiveOnly: Boolean,
    previewUrl: String,
    program: TvProgram?,
    playbackUi: PlaybackUi = PlaybackUi(),
    onPreviewStarted: () -> Unit = {},
    onToggleArchive: () -> Unit,
    onOpenSeries: () -> Unit,
    expiresAt: Long? = null,
    contentKind: TvContentKind = TvContentKind.LIVE,
    openSeries: TvChannel? = null,
    itemInfo: ItemInfo? = null,
    onOpenLive: () -> Unit = {},
    onOpenPlaylists: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onPlaybackError: (String) -> Unit,
    onSeek: (Long) -> Unit,
    onProgramClick: (TvProgram) -> Unit,
    onPlayerBack: () -> Unit,
    onSelectGroup: (String) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onCloseSeries: () -> Unit,
    onRefresh: () -> Unit,
    onChannelClick: (TvChannel) -> Unit,
    onOpenFullscreen: (TvChannel) -> Unit,
    onOpenMovies: () -> Unit,
    onExit: () -> Unit = {},
) {
    var searchOpen by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // This runs after composition, when the search field (shown while searchOpen) exists.
    // runCatching absorbs the exception requestFocus throws if the requester is not attached yet.
    LaunchedEffect(searchOpen) {
        if (searchOpen) runCatching { searchFocus.requestFocus() }
    }
    // While search is open, Back clears the query and closes search instead of leaving the screen.
    // When search is closed with a query still set, Back is not intercepted here.
    BackHandler(enabled = searchOpen) {
        onSearchQueryChange("")
        searchOpen = false
    }
    val anyArchive = remember(channels) { channels.any { it.hasArchive } }
    val favorites = LocalFavorites.current
    val categoryRules = LocalCategoryRules.current
    val resumePoints = ResumeStore.points
    val favoriteKeys = favorites?.keys
    // "Sve" is removed from the sorted names and put back at the front, so it always comes first
    // and appears only once. The favourite keys and resume points are remember keys so the group
    // list rebuilds when either changes.
    val visibleGroups = remember(channels, archiveOnly, favoriteKeys, categoryRules, resumePoints) {
        val groups = channels.filter { !archiveOnly || it.hasArchive }
            .map { it.group }.filterNot { it == "Sve" }.distinct().sorted()
        val ordered = categoryRules?.groupsFor(groups) ?: groups
        (listOf("Sve") + ordered).withFavoritesGroup(channels, favorites)
    }
    // Naslovi emisija koji odgovaraju pretrazi, po URL-u kanala.
    val programmeMatchesState = produceState<Map<String, String>>(emptyMap(), channels, searchQuery, epgGuide, contentKind) {
        val query = searchQuery.trim()
        val guide = epgGuide
        // Programme search needs at least 3 non-blank characters, a guide and the live view.
        // Otherwise the old matches are cleared at once, so they do not linger while typing.
        if (query.length < 3 || guide == null || contentKind != TvContentKind.LIVE) {
            value = emptyMap()
            return@produceState
        }
        delay(350)
        // The guide scan runs on Dispatchers.Default, off the main thread. Each channel keeps only
        // its first matching programme. Channels sharing a URL collapse to one map entry, with the
        // last one winning.
        value = withContext(Dispatchers.Default) { programmeMatches(channels, guide, query) }
    }
    val programmeMatches by programmeMatchesState
    val favoriteOrder = favorites?.order
    // Resume points become a key only inside the "Nastavi gledati" group, so resume changes do not
    // re-filter other groups.
    val watchingPoints = if (selectedGroup == "▶ Nastavi gledati") resumePoints else null
    val visibleChannels = remember(channels, selectedGroup, searchQuery, archiveOnly, favoriteOrder, programmeMatches, watchingPoints) {
        // A channel passes if its name contains the trimmed query or the guide matched it by URL.
        val filtered = channels.filter { channel ->
            inGroup(channel, selectedGroup, favorites) && (!archiveOnly || channel.hasArchive) &&
                (searchQuery.isBlank() ||
                    channel.name.contains(searchQuery.trim(), ignoreCase = true) ||
                    programmeMatches.containsKey(channel.url))
        }
        when {
            selectedGroup == "★ Favoriti" && favorites != null -> favorites.sorted(filtered)
            selectedGroup == "🆕 Novo" -> newestFirst(filtered)
            // Channels never watched get 0L and sort after every watched one.
            selectedGroup == "▶ Nastavi gledati" -> filtered.sortedByDescending { ResumeStore.lastWatched(it) ?: 0L }
            else -> filtered
        }
    }
    // Movie and series lists use the poster grid. Live channels and an open series' episodes use
    // the single-column list.
    val posters = contentKind != TvContentKind.LIVE && openSeries == null
    val gridState = rememberLazyGridState()
    val movingUrlState = remember { mutableStateOf<String?>(null) }
    var movingUrl by movingUrlState
    // Switching groups drops any channel being moved.
    LaunchedEffect(selectedGroup) { movingUrl = null }
    val listState = rememberLazyListState()
    // Kanal koji se pomjera drži se u vidljivom dijelu liste.
    LaunchedEffect(visibleChannels, movingUrl) {
        val url = movingUrl ?: return@LaunchedEffect
        val index = visibleChannels.indexOfFirst { it.url == url }
        val visible = listState.layoutInfo.visibleItemsInfo
        // Scrolling happens only when nothing is laid out yet or the target sits at or past the
        // first or last visible row. Visibility is always read from listState.
        if (index >= 0 && (visible.isEmpty() || index <= visible.first().index || index >= visible.last().index)) {
            if (posters) {
                // The target is placed 6 items (grid) or 3 rows (list) from the top.
                // coerceAtLeast(0) clamps early items, so index 2 scrolls to 0.
                gridState.scrollToItem((index - 6).coerceAtLeast(0))
            } else {
                listState.scrollToItem((index - 3).coerceAtLeast(0))
            }
        }
    }
    val previewFocus = remember { FocusRequester() }
    // Vraća fokus na izabrani kanal; do tri pokušaja dok se red ne prikaže.
    LaunchedEffect(Unit) {
        val current = selectedChannel ?: return@LaunchedEffect
        val index = visibleChannels.indexOfFirst { it.url == current.url }
        if (index < 0) return@LaunchedEffect
        listState.scrollToItem((index - 3).coerceAtLeast(0))
        repeat(3) {
            // previewFocus is attached only to the selected channel's row, so requestFocus throws
            // until that row is composed. The three 80 ms waits give it up to 240 ms.
            delay(80)
            if (runCatching { previewFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Inside a series, the playlist and settings buttons give way to a back button.
            if (openSeries != null) {
                FocusButton("← Serije", onCloseSeries, Modifier.width(140.dp))
            } else {
                IconFocusButton("⌂", "Liste", onOpenPlaylists)
                Spacer(Modifier.width(10.dp))
                IconFocusButton("⚙", "Podešav.", onOpenSettings)
            }
            Spacer(Modifier.width(20.dp))
            Column(modifier = Modifier.weight(1f)) {
                val heading = openSeries?.name ?: playlist.name
                Text(
                    heading, fontSize = 28.sp, fontWeight = FontWeight.W600,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                val expiryLabel = listExpiryText(expiresAt).takeIf { it.isNotBlank() }
                // Without an expiry this gives "Sačuvano …". With one, it gives "Linija …  ·
                // sačuvano …", with the first letter uppercased.
                val age = listOfNotNull(
                    expiryLabel?.let { "Linija $it" },
                    if (lastUpdatedAt != null) "sačuvano ${formatUpdatedAt(lastUpdatedAt)}"
                    else "lista još nije preuzeta"
                ).joinToString("  ·  ").replaceFirstChar { it.uppercase() }
                Text(age, color = Muted, fontSize = 14.sp)
            }

            // The archive toggle appears only for live channels, and only when at least one
            // channel has an archive.
            if (anyArchive && contentKind == TvContentKind.LIVE) {
                FocusButton(
                    if (archiveOnly) "Svi kanali" else "⏪ Arhiva",
                    onToggleArchive, Modifier.width(190.dp),
                    subtitle = if (archiveOnly) "Prikazano: samo arhiva" else "Kanali unazad",
                )
                Spacer(Modifier.width(12.dp))
            }
            if (contentKind != TvContentKind.LIVE) {
                FocusButton("Uživo", onOpenLive, Modifier.width(150.dp))
                Spacer(Modifier.width(12.dp))
            }
            if (hasVod) {
                if (contentKind != TvContentKind.MOVIES) {
                    FocusButton("Filmovi", onOpenMovies, Modifier.width(150.dp))
                    Spacer(Modifier.width(12.dp))
                }
                // The series button stays hidden on the series list itself, but shows in the
                // episode view as a way back.
                if (contentKind != TvContentKind.SERIES || openSeries != null) {
                    FocusButton("Serije", onOpenSeries, Modifier.width(150.dp))
                    Spacer(Modifier.width(12.dp))
                }
            }
            IconFocusButton(
                "🔍",
                if (!searchOpen && searchQuery.isBlank()) "Traži" else "Zatvori",
                {
                    // With search open or a query set, this closes search and clears the query.
                    // Otherwise it only opens the field.
                    if (searchOpen || searchQuery.isNotBlank()) {
                        onSearchQueryChange("")
                        searchOpen = false
                    } else {
                        searchOpen = true
                    }
                },
            )
            Spacer(Modifier.width(12.dp))
            IconFocusButton(
                if (refreshing) "…" else "⟳",
                "Osvježi", onRefresh, enabled = !refreshing,
            )
            // Exit is hidden in the episode view, where the back button takes its place.
            if (openSeries == null) {
                Spacer(Modifier.width(12.dp))
                IconFocusButton("⏻", "Izlaz", onExit)
            }
        }

        if (status.isNotBlank()) {
            Text(status, color = Color(0xFFFFB6A9), fontSize = 15.sp, maxLines = 2)
        }
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .width(220.dp)
                    .fillMaxHeight()
                    .background(Panel, RoundedCornerShape(6.dp))
                    .padding(12.dp)
            ) {
                Text("KATEGORIJE", color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Group names are the keys, so they must be distinct. Buttons are disabled
                    // during refresh so the group cannot change mid-reload.
                    buildChannelGroupItems(visibleGroups, categoryRules, selectedGroup, refreshing, onSelectGroup, this)
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = (if (posters) Modifier.weight(1.35f) else Modifier.width(380.dp)).fillMaxHeight(),
            ) {
                // A chosen group's name wins over the content-kind title, but the episode view
                // always says "EPIZODE".
                val heading = when {
                    openSeries != null -> "EPIZODE"
                    selectedGroup != "Sve" -> selectedGroup.uppercase()
                    contentKind == TvContentKind.MOVIES -> "FILMOVI"
                    contentKind == TvContentKind.SERIES -> "SERIJE"
                    else -> "KANALI"
                }
                Text(
                    "$heading  ·  ${visibleChannels.size}",
                    color = if (selectedGroup != "Sve" && openSeries == null) Lime else Muted,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The field also stays visible while a query is active, so the filter in use is
                // never hidden.
                if (searchOpen || searchQuery.isNotBlank()) {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(searchFocus),
                        placeholder = { Text(if (contentKind == TvContentKind.LIVE) "Pretraži kanale ili program" else "Pretraži") },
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
                }
                when {
                    // Loading is checked before the search and empty messages, so an unloaded list
                    // is not reported as empty or without results.
                    visibleChannels.isEmpty() && loading ->
                        Text("Učitavanje liste…", color = Muted, fontSize = 16.sp)
                    visibleChannels.isEmpty() && searchQuery.isNotBlank() ->
                        Text("Nema rezultata za „$searchQuery“.", color = Muted, fontSize = 16.sp)
                    visibleChannels.isEmpty() -> Text("Lista je prazna.", color = Muted, fontSize = 16.sp)
                    posters -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(132.dp),
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Grid items are poster cards and show no programme subtitle.
                        buildChannelGrid(visibleChannels, selectedChannel, onChannelClick, previewFocus, this)
                    }
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        buildChannelList(
                            visibleChannels, selectedChannel, epgGuide, epgNow, selectedGroup, favorites, previewFocus,
                            contentKind, onChannelClick, programmeMatchesState, movingUrlState, this,
                        )
                    }
                }
            }

            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (contentKind == TvContentKind.LIVE) "PREGLED UŽIVO" else "PREGLED",
                    color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                // In movies or series with nothing selected, an http preview URL is shown as an
                // image or played in the shared player.
                if (contentKind != TvContentKind.LIVE && selectedChannel == null && previewUrl.startsWith("http")) {
                    if (isImageUrl(previewUrl)) {
                        AsyncImage(
                            previewUrl, contentDescription = null,
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // update rebinds the player on every recomposition, not just when the view
                        // is first created.
                        AndroidView(
                            factory = { context -> PlayerView(context).also { it.player = player } },
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                            update = { view -> view.player = player },
                        )
                    }
                    Text("Izaberite film ili seriju za pregled. OK na istom pokreće.", color = Muted, fontSize = 15.sp)
                } else {
                    // Order matters: non-live content always goes to the info panel, a selected
                    // live channel to the player, and only then is the preview URL tried.
                    when {
                        contentKind != TvContentKind.LIVE ->
                            ItemInfoPanel(
                                selectedChannel, itemInfo,
                                if (contentKind == TvContentKind.SERIES && openSeries == null)
                                    "Izaberite seriju za pregled.\nOK na istoj seriji otvara epizode."
                                else "Izaberite za pregled.\nOK na istom pokreće reprodukciju.",
                                Modifier.weight(1f).fillMaxWidth(),
                                !posters,
                            )

                        selectedChannel != null ->
                            TvPlayer(
                                selectedChannel, playlist, player, api, streamUrl,
                                Modifier.weight(1f).fillMaxWidth(),
                                false,
                                guide = epgGuide,
                                now = epgNow,
                                program = program,
                                onClick = { onOpenFullscreen(selectedChannel) },
                                onError = onPlaybackError,
                                onSeek = onSeek,
                                onProgramClick = onProgramClick,
                                onBack = onPlayerBack,
                                ui = playbackUi,
                                onStarted = onPreviewStarted,
                            )

                        // Without a selected channel, an http preview URL becomes an image if it
                        // looks like one, otherwise it plays in the shared player.
                        previewUrl.startsWith("http") && isImageUrl(previewUrl) ->
                            AsyncImage(
                                previewUrl, contentDescription = null,
                                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                                contentScale = ContentScale.Fit,
                            )

                        previewUrl.startsWith("http") ->
                            AndroidView(
                                factory = { context -> PlayerView(context).also { it.player = player } },
                                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                                update = { view -> view.player = player },
                            )

                        else ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .background(Color.Black, RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "Izaberite kanal za pregled.\nOK na istom kanalu otvara cijeli ekran.",
                                    color = Muted, fontSize = 18.sp, lineHeight = 27.sp,
                                )
                            }
                    }
                }
            }
        }
    }
}

/**
 * The provider line's expiry for a list, e.g. "ističe 31.12.2025."; "bez isteka" for a line without
 * an end date (0), and "" when the expiry is unknown (null, e.g. M3U lists).
 */
internal fun listExpiryText(expiresAt: Long?): String {
    if (expiresAt == null) return ""
    if (expiresAt <= 0L) return "bez isteka"
    val date = java.text.SimpleDateFormat("dd.MM.yyyy.", java.util.Locale.getDefault()).format(java.util.Date(expiresAt))
    return if (expiresAt < System.currentTimeMillis()) "istekla $date" else "ističe $date"
}

/** True when the URL's path ends in a picture extension (query and fragment ignored). */
internal fun isImageUrl(url: String): Boolean {
    val path = url.substringBefore('#').substringBefore('?').lowercase()
    return listOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp").any { path.endsWith(it) }
}
