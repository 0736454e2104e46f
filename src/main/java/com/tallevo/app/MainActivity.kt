@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape is forced before any content is set.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Install-status intents can arrive at launch or while the activity is running. Both paths
        // call `handleInstallStatus`.
        handleInstallStatus(this, intent)
        setContent {
            MaterialTheme(colorScheme = talleVoColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = Ink) {
                    var showSplash by remember { mutableStateOf(true) }
                    // `remember` keeps a single repository across recompositions. The factory is
                    // only used when the view model does not exist yet.
                    val repository = remember { IptvRepository(applicationContext) }
                    val viewModel: IptvViewModel = viewModel(factory = IptvViewModelFactory(repository))
                    Box(Modifier.fillMaxSize()) {
                        if (showSplash) {
                            // The view model is initialized only when the splash finishes, just
                            // before the app root is first shown.
                            SplashScreen { viewModel.initialize(); showSplash = false }
                        } else {
                            // The app root (TalleVoApp) inside the app theme and the density scaled
                            // to a 1280x720 reference screen: ComposableSingletons lambdas 3, 2, 1.
                            `ComposableSingletons$MainActivityKt`.lambda_3.invoke(currentComposer, 0)
                        }
                        // Banner de actualización encima de cualquier pantalla.
                        UpdateBanner(viewModel = viewModel, modifier = Modifier.align(Alignment.BottomEnd))
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInstallStatus(this, intent)
    }
}

/** The app palette over the stock Material dark roles; primary is also the surface tint. */
fun talleVoColorScheme() = darkColorScheme(
    primary = Blue, onPrimary = Color(0xFF0D1A2D), secondary = Lime, onSecondary = Ink,
    background = Ink, onBackground = Paper, surface = Panel, onSurface = Paper,
    surfaceVariant = PanelRaised, onSurfaceVariant = Muted, surfaceTint = Blue,
)

/** Heading of the extra EPG address list (ComposableSingletons lambda 4). */
@Composable
fun ExtraEpgHeading() {
    Text("Dodatni EPG (XMLTV adrese)")
}

/** What the whole app shares: the backend client and this installation's id. */
class IptvRepository(val context: Context) {
    val api = NorApi(BuildConfig.API_BASE_URL)
    val installationId: String by lazy { DeviceIdentity.get(context) }
}

/**
 * Holds the session token and the update state, which the root and the update banner both read.
 */
class IptvViewModel(val repository: IptvRepository) : ViewModel() {
    val token = mutableStateOf<String?>(null)
    val pendingUpdate = mutableStateOf<PendingAppUpdate?>(null)
    val updating = mutableStateOf(false)
    val updateStage = mutableStateOf("")
    val updateFraction = mutableStateOf<Float?>(null)
    val updateMessage = mutableStateOf("")
    val initialized = mutableStateOf(false)

    /** Reads the saved token, settings and any downloaded update; the root starts its work after this. */
    fun initialize() {
        if (initialized.value) return
        val context = repository.context
        token.value = TokenStore.read(context)
        pendingUpdate.value = AppUpdateStore.pending(context)
        ResumeStore.load(context)
        DisplayPrefs.showLogos.value = PlaylistCache.showLogos(context)
        BackgroundSyncScheduler.schedule(context)
        initialized.value = true
    }
}

class IptvViewModelFactory(private val repository: IptvRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = IptvViewModel(repository) as T
}

/** Brand on the dark background for a moment, then onFinished. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(1200)
        onFinished()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BrandHeader("Učitavanje...")
    }
}

/** Download progress, or a downloaded update waiting to be installed, over any screen. */
@Composable
fun UpdateBanner(viewModel: IptvViewModel, modifier: Modifier = Modifier) {
    val fraction = viewModel.updateFraction.value
    val pending = viewModel.pendingUpdate.value
    val updating = viewModel.updating.value
    if (!updating && pending == null) return
    Column(modifier.padding(24.dp).width(340.dp).background(PanelRaised, RoundedCornerShape(6.dp)).padding(16.dp)) {
        if (updating) {
            Text(viewModel.updateStage.value.ifBlank { "Ažuriranje…" }, color = Paper, fontSize = 15.sp)
            if (fraction != null) LinearProgressIndicator(progress = { fraction }, color = Lime, modifier = Modifier.padding(top = 8.dp))
        } else if (pending != null) {
            Text("Nova verzija ${pending.versionName} je spremna za instalaciju.", color = Lime, fontSize = 15.sp)
        }
    }
}

/**
 * The result of a PackageInstaller session sent back to the activity: a pending user action opens
 * the system confirmation; a failure is kept for the update banner and toast.
 */
fun handleInstallStatus(activity: Activity, intent: Intent?) {
    if (intent == null || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
            @Suppress("DEPRECATION")
            val confirm = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else intent.getParcelableExtra(Intent.EXTRA_INTENT)
            if (confirm != null) activity.startActivity(confirm)
        }
        PackageInstaller.STATUS_SUCCESS -> AppUpdateStore.installFailure.value = null
        else -> AppUpdateStore.installFailure.value =
            "Instalacija nije uspjela. ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()}".trim()
    }
}

/**
 * The app root: holds the app's state, runs start-up (a saved token: status, then lists; none:
 * pairing) and shows the screen for the state.
 */
@Composable
fun TalleVoApp() {
    val context = LocalContext.current
    val viewModel: IptvViewModel = viewModel()
    val api = viewModel.repository.api
    val installationId = viewModel.repository.installationId
    val scope = rememberCoroutineScope()
    val token = viewModel.token
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val pairing = remember { mutableStateOf<Pairing?>(null) }
    val accessNotice = remember { mutableStateOf<String?>(null) }
    val accessExpired = remember { mutableStateOf(false) }
    val payUrl = remember { mutableStateOf<String?>(null) }
    val idleVideoUrl = remember { mutableStateOf("") }
    val accessUntil = remember { mutableStateOf(0L) }
    val diagnostics = remember { mutableStateOf(false) }
    val playlists = remember { mutableStateOf<List<TvPlaylist>>(emptyList()) }
    val channels = remember { mutableStateOf<List<TvChannel>>(emptyList()) }
    val selectedPlaylist = remember { mutableStateOf<TvPlaylist?>(null) }
    val playing = remember { mutableStateOf<TvChannel?>(null) }
    val previewChannel = remember { mutableStateOf<TvChannel?>(null) }
    val playerOverlayOpen = remember { mutableStateOf(false) }
    // What a list shows: its content kind, groups, guide, notices and the caches behind them.
    val categories = remember { mutableStateOf(CategoryPrefs.load(context)) }
    val memoryLists = remember { HashMap<String, CachedPlaylistResult>() }
    val guide = remember { mutableStateOf<EpgGuide?>(null) }
    val isXtreamList = remember { mutableStateOf(false) }
    val contentKind = remember { mutableStateOf(TvContentKind.LIVE) }
    val seriesParent = remember { mutableStateOf<TvChannel?>(null) }
    val archiveOnly = remember { mutableStateOf(false) }
    val selectedGroup = remember { mutableStateOf("Sve") }
    val searchQuery = remember { mutableStateOf("") }
    val refreshedAt = remember { mutableStateOf<Long?>(null) }
    val listEpgUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val customEpg = remember { mutableStateOf(PlaylistCache.customEpg(context)) }
    val epgStatus = remember { mutableStateOf("") }
    val pendingResumeUrl = remember { mutableStateOf<String?>(null) }
    val parentalUnlocked = remember { mutableStateOf(false) }
    val autoRefreshHours = remember { mutableStateOf(PlaylistCache.autoRefreshHours(context)) }
    val warnedLines = remember { HashSet<String>() }
    val refreshing = remember { mutableStateOf(false) }
    val providerExpiry = remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }
    val expiryNotice = remember { mutableStateOf<NoticeData?>(null) }
    val providerLinks = remember { mutableStateOf<List<ProviderLink>>(emptyList()) }
    val reportedGroups = remember { HashMap<String, Int>() }
    val previousChannel = remember { mutableStateOf<TvChannel?>(null) }
    val archiveUrl = remember { mutableStateOf<String?>(null) }
    val archiveProgram = remember { mutableStateOf<TvProgram?>(null) }
    val itemInfo = remember { mutableStateOf<ItemInfo?>(null) }
    val settingsOpen = remember { mutableStateOf(false) }
    val pinGroup = remember { mutableStateOf<String?>(null) }
    val favoriteKeys = remember { mutableStateOf(PlaylistCache.favorites(context)) }
    val toast = remember { mutableStateOf<String?>(null) }
    val toastStamp = remember { mutableStateOf(0L) }
    val epgNow = remember { mutableStateOf(System.currentTimeMillis()) }
    // The app update (the banner reads the view model's part).
    val availableRelease = remember { mutableStateOf<TvAppRelease?>(null) }
    val updateCheckedAt = remember { mutableStateOf(0L) }
    val updatePrompt = remember { mutableStateOf(false) }
    val updatePromptShown = remember { mutableStateOf(false) }
    val installUpdate = InstallPendingUpdateAction(context, availableRelease, scope, viewModel.updating, api, viewModel.updateStage, viewModel.updateFraction, viewModel.pendingUpdate, viewModel.updateMessage, toast, toastStamp)
    // One player for preview and full screen, with its listener and lifecycle handling.
    val player = remember { buildTvPlayer(context) }
    val playbackUi = remember { PlaybackUi() }
    val retries = remember { IntArray(1) }
    val liveNow = remember { derivedStateOf { archiveUrl.value == null && contentKind.value == TvContentKind.LIVE } }
    val refreshedOrNow = remember { derivedStateOf { refreshedAt.value ?: System.currentTimeMillis() } }
    val hlsUrls = remember { mutableStateOf<Set<String>>(emptySet()) }
    val onFinalFailure = remember { mutableStateOf<(StreamProblem) -> Unit>({}) }
    val staleRefresh = remember { mutableStateOf<() -> Unit>({}) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(player) { playerListenerEffect(player, playbackUi, retries, liveNow, scope, onFinalFailure, hlsUrls) }
    DisposableEffect(lifecycleOwner, player) { lifecyclePlaybackEffect(lifecycleOwner, player, liveNow, refreshedOrNow, staleRefresh, retries, playbackUi) }
    DisposableEffect(player) { onDispose { player.release() } }

    val refreshNames = RefreshPlaylistNamesAction(scope, api, context, loading, error, token, playlists, accessNotice, accessExpired, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, installationId, pairing)
    val statusCheck: suspend (String) -> Unit = { active ->
        refreshTvStatus(api, active, idleVideoUrl, accessUntil, providerLinks, diagnostics, accessExpired, accessNotice, context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, installationId, loading, error, pairing)
    }
    val kindPrefs = categories.value.forList(selectedPlaylist.value?.id, contentKind.value)
    val openKind: (TvPlaylist, TvContentKind) -> Unit = { playlist, kind ->
        openContent(scope, token, api, context, categories, playlists, memoryLists, selectedPlaylist, guide, isXtreamList, contentKind, seriesParent, archiveOnly, previewChannel, playerOverlayOpen, selectedGroup, searchQuery, channels, refreshedAt, error, loading, listEpgUrls, customEpg, epgStatus, accessNotice, accessExpired, playing, installationId, pairing, pendingResumeUrl, kindPrefs, parentalUnlocked, autoRefreshHours, warnedLines, refreshing, providerExpiry, expiryNotice, providerLinks, playlist, kind)
    }
    val refreshList: () -> Unit = {
        val playlist = selectedPlaylist.value
        val active = token.value
        if (playlist != null && active != null) scope.launch {
            refreshPlaylistContent(playlist, active, contentKind, api, context, warnedLines, memoryLists, refreshing, channels, loading, error, guide, scope, playlists, listEpgUrls, token, selectedPlaylist, isXtreamList, customEpg, epgStatus, accessNotice, accessExpired, playing, previewChannel, playerOverlayOpen, installationId, pairing, providerExpiry, expiryNotice, providerLinks, refreshedAt, pendingResumeUrl, kindPrefs, parentalUnlocked)
        }
    }
    staleRefresh.value = refreshList
    onFinalFailure.value = { problem -> (playing.value ?: previewChannel.value)?.let { reportProblem(it, player, scope, token, diagnostics, api, problem) } }

    // Start-up without a token: a new pairing code (an ended session gets its own from
    // expireDeviceSession).
    LaunchedEffect(Unit) {
        if (token.value == null) startPairing(scope, api, installationId, loading, error, pairing)
    }
    // Start-up and every new session: status first, then the lists (the cached index shows at once).
    LaunchedEffect(token.value) {
        val active = token.value ?: return@LaunchedEffect
        PlaylistCache.readPlaylistIndex(context)?.let { playlists.value = it }
        statusCheck(active)
        if (!accessExpired.value && token.value != null) {
            refreshNames()
            preloadPlaylistMemory(memoryLists, context, playlists)
        }
    }
    // The phone side confirms the code: the token is saved and the app moves on. An expired or
    // used code is shown and replaced by a new one.
    LaunchedEffect(pairing.value) {
        val current = pairing.value ?: return@LaunchedEffect
        while (true) {
            delay(3000)
            val accessToken = try {
                api.pollPairing(current)
            } catch (failure: Exception) {
                error.value = failure.message ?: "Povezivanje nije uspjelo."
                startPairing(scope, api, installationId, loading, error, pairing)
                return@LaunchedEffect
            } ?: continue
            TokenStore.save(context, accessToken)
            pairing.value = null
            error.value = ""
            token.value = accessToken
            return@LaunchedEffect
        }
    }
    LaunchedEffect(accessExpired.value) {
        if (accessExpired.value) payUrl.value = runCatching { api.appPaymentUrl() }.getOrNull()?.ifBlank { null }
    }
    // The update check at start, and the provider expiry of each list for the home screen.
    LaunchedEffect(Unit) {
        runUpdateCheck(scope, updateCheckedAt, context, api, viewModel.pendingUpdate, viewModel.updateMessage, toast, toastStamp, availableRelease, updatePrompt, updatePromptShown)
    }
    // A newer release that a check found is downloaded at once (progress in the update banner),
    // kept as the pending update and handed to the installer.
    LaunchedEffect(updatePrompt.value) {
        if (updatePrompt.value) {
            updatePrompt.value = false
            if (availableRelease.value != null) installUpdate()
        }
    }
    LaunchedEffect(playlists.value) {
        val active = token.value ?: return@LaunchedEffect
        providerExpiry.value = playlists.value.associate { it.id to runCatching { api.providerExpiry(it, active) }.getOrNull() }
        // With "Zadnji kanal" on, the last list opens once at start and its channel plays.
        val last = PlaylistCache.lastWatched(context)
        if (selectedPlaylist.value == null && last != null && PlaylistCache.resumeLastChannel(context) && pendingResumeUrl.value == null) {
            playlists.value.firstOrNull { it.id == last.first }?.let { playlist ->
                pendingResumeUrl.value = last.second
                openKind(playlist, TvContentKind.LIVE)
                if (PlaylistCache.refreshOnStart(context)) refreshList()
            }
        }
    }
    // The groups of an opened list are reported once per list and kind.
    LaunchedEffect(channels.value, contentKind.value) {
        reportChannelGroups(reportedGroups, api, selectedPlaylist, token, seriesParent, channels, contentKind)
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            epgNow.value = System.currentTimeMillis()
        }
    }
    LaunchedEffect(AppUpdateStore.installFailure.value) {
        InstallFailureToast(AppUpdateStore.installFailure.value, viewModel.updating, toast, toastStamp)()
    }
    LaunchedEffect(toastStamp.value) {
        delay(3500)
        toast.value = null
    }
    // The preview or full-screen channel plays its stream (an archive programme when one is chosen).
    val current = playing.value ?: previewChannel.value?.takeIf { it.isLive }
    val streamUrl = archiveUrl.value ?: current?.url
    LaunchedEffect(streamUrl) {
        if (streamUrl == null || current == null) {
            player.stop()
            return@LaunchedEffect
        }
        retries[0] = 0
        StreamHeaders.current = current.headers.orEmpty()
        player.setMediaItem(tvMediaItem(streamUrl, archiveUrl.value == null && current.isLive, current))
        player.prepare()
        player.playWhenReady = true
        selectedPlaylist.value?.let { PlaylistCache.setLastWatched(context, it.id, current.url) }
    }
    // Movies and series show their details when selected.
    LaunchedEffect(previewChannel.value, contentKind.value) {
        val item = previewChannel.value
        val playlist = selectedPlaylist.value
        itemInfo.value = null
        if (item != null && playlist != null && contentKind.value != TvContentKind.LIVE) {
            itemInfo.value = runCatching { api.itemInfo(playlist, item, token.value) }.getOrNull()
        }
    }

    val active = token.value
    val playlist = selectedPlaylist.value
    // Back leaves settings, and a list's screen, for the lists ("Nazad na daljinskom vraća na listu").
    BackHandler(enabled = active != null && (settingsOpen.value || (playlist != null && playing.value == null))) {
        if (settingsOpen.value) settingsOpen.value = false else { selectedPlaylist.value = null; previewChannel.value = null }
    }
    Box(Modifier.fillMaxSize()) {
        when {
            active == null -> PairingScreen(
                pairing.value, loading.value, accessNotice.value ?: error.value, viewModel.pendingUpdate.value, viewModel.updateMessage.value,
                onInstallUpdate = installUpdate, onRetry = StartPairingAction(scope, api, installationId, loading, error, pairing),
            )
            accessExpired.value -> AccessExpiredScreen(payUrl.value) {
                scope.launch {
                    statusCheck(active)
                    if (!accessExpired.value && token.value != null) refreshNames()
                }
            }
            settingsOpen.value -> SettingsScreen(
                selectedHours = autoRefreshHours.value,
                onHoursSelected = { hours ->
                    PlaylistCache.setAutoRefreshHours(context, hours)
                    autoRefreshHours.value = hours
                    BackgroundSyncScheduler.schedule(context)
                },
                pendingUpdate = viewModel.pendingUpdate.value,
                updateStatus = viewModel.updateMessage.value,
                onInstallUpdate = installUpdate,
                lastChannelEnabled = PlaylistCache.resumeLastChannel(context),
                onLastChannelToggle = { PlaylistCache.setResumeLastChannel(context, it); epgNow.value = System.currentTimeMillis() },
                refreshListsEnabled = PlaylistCache.refreshOnStart(context),
                onRefreshToggle = { PlaylistCache.setRefreshOnStart(context, it); epgNow.value = System.currentTimeMillis() },
                startupText = "",
                screenPosition = PlaylistCache.clockPosition(context),
                onScreenPositionSelected = { PlaylistCache.setClockPosition(context, it); epgNow.value = System.currentTimeMillis() },
                subscriptionText = if (accessUntil.value > 0) "Pretplata važi do ${java.text.SimpleDateFormat("dd.MM.yyyy.", java.util.Locale.getDefault()).format(java.util.Date(accessUntil.value))}" else "",
                epgInput = customEpg.value,
                onSaveEpg = { url ->
                    PlaylistCache.setCustomEpg(context, url)
                    customEpg.value = url
                    selectedPlaylist.value?.let { list ->
                        guide.value = null
                        loadGuide(scope, playlists, listEpgUrls, api, context, memoryLists, token, selectedPlaylist, isXtreamList, customEpg, guide, epgStatus, channels, contentKind, accessNotice, accessExpired, playing, previewChannel, playerOverlayOpen, installationId, loading, error, pairing, list)
                    }
                },
                epgStatus = epgStatus.value,
                onBack = { settingsOpen.value = false },
                onCheckUpdates = { checkForUpdate(scope, updateCheckedAt, context, api, viewModel.pendingUpdate, viewModel.updateMessage, toast, toastStamp, availableRelease, updatePrompt, updatePromptShown, true) },
                onResetApp = ResetAppAction(scope, memoryLists, context),
                onExit = { (context as? Activity)?.finish() },
            )
            playlist == null -> HomeScreen(
                playlists = playlists.value,
                loading = loading.value,
                message = error.value,
                refreshHours = autoRefreshHours.value,
                update = viewModel.pendingUpdate.value,
                updateMessage = viewModel.updateMessage.value,
                onCheck = refreshNames,
                onPlaylistClick = { openKind(it, TvContentKind.LIVE) },
                onSettings = { settingsOpen.value = true },
                onInstallUpdate = installUpdate,
                onConnectAnother = {
                    expireDeviceSession(context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, api, installationId, loading, error, pairing)
                },
                positions = providerExpiry.value.mapNotNull { (id, at) -> at?.let { id to it } }.toMap(),
                onExit = { (context as? Activity)?.finish() },
            )
            else -> {
                val shown = channels.value.filter { isUnlockedOrAllowed(kindPrefs, parentalUnlocked, it) }
                val favorites = FavoritesState(
                    playlist.id, favoriteKeys.value,
                    onToggle = { key, channel -> toggleFavorite(context, favoriteKeys, toast, toastStamp, key, channel) },
                    onMove = { key, delta -> moveFavorite(context, favoriteKeys, key, delta) },
                )
                val rules = CategoryRules(
                    kindPrefs, parentalUnlocked.value,
                    channels.value.map { it.group }.distinct().filter { kindPrefs.isLocked(it) && !kindPrefs.isHidden(it) },
                    onRequestUnlock = { pinGroup.value = it },
                )
                val step = StepChannelAction(playing.value ?: previewChannel.value, shown, favorites, selectedGroup, archiveOnly, searchQuery, previewChannel, playing)
                val jump = JumpToNumberAction(shown, previousChannel, previewChannel, playing, selectedGroup, archiveOnly)
                val playArchive = PlayArchiveAction(playing.value ?: previewChannel.value, scope, selectedPlaylist, token, api, archiveUrl, archiveProgram, error)
                val backToLive = { archiveUrl.value = null; archiveProgram.value = null }
                CompositionLocalProvider(LocalFavorites provides favorites, LocalCategoryRules provides rules) {
                    val fullscreen = playing.value
                    if (fullscreen != null) {
                        BackHandler { closeOverlayOrChannel(playerOverlayOpen, playing); backToLive() }
                        TvPlayer(
                            fullscreen, playlist, player, api, active, Modifier.fillMaxSize(), true,
                            controlsVisible = playerOverlayOpen.value,
                            channels = if (contentKind.value == TvContentKind.LIVE) shown else emptyList(),
                            vodItems = if (contentKind.value == TvContentKind.LIVE) emptyList() else shown,
                            selectedGroup = selectedGroup.value,
                            guide = guide.value,
                            now = epgNow.value,
                            program = archiveProgram.value,
                            onGroup = { selectedGroup.value = it },
                            onChannel = { previousChannel.value = fullscreen; backToLive(); playing.value = it; previewChannel.value = it },
                            onClosePanel = { playerOverlayOpen.value = !playerOverlayOpen.value },
                            onReturnToPreview = { playerOverlayOpen.value = false; playing.value = null; backToLive() },
                            onStep = { previousChannel.value = fullscreen; backToLive(); step(it) },
                            onJumpToNumber = { backToLive(); jump(it) },
                            onProgramClick = playArchive,
                            onBack = backToLive,
                            contentKind = contentKind.value,
                            onOpenMovieSection = { kind -> playing.value = null; openKind(playlist, kind) },
                            itemInfo = itemInfo.value,
                            ui = playbackUi,
                            onRetry = RetryPlaybackAction(retries, playbackUi, liveNow, player),
                            onSeek = { player.seekTo(it) },
                            onError = { epgStatus.value = it },
                        )
                    } else {
                        LiveChannelScreen(
                            playlist = playlist, player = player, channels = shown,
                            selectedGroup = selectedGroup.value, searchQuery = searchQuery.value,
                            selectedChannel = previewChannel.value,
                            selectedIndex = shown.indexOfFirst { it.url == previewChannel.value?.url },
                            loading = loading.value, refreshing = refreshing.value, status = error.value,
                            lastUpdatedAt = refreshedAt.value, api = api, streamUrl = active,
                            epgGuide = guide.value, epgNow = epgNow.value, hasVod = isXtreamList.value,
                            archiveOnly = archiveOnly.value, previewUrl = idleVideoUrl.value,
                            program = archiveProgram.value, playbackUi = playbackUi,
                            onToggleArchive = { archiveOnly.value = !archiveOnly.value },
                            onOpenSeries = { openKind(playlist, TvContentKind.SERIES) },
                            expiresAt = providerExpiry.value[playlist.id],
                            contentKind = contentKind.value, openSeries = seriesParent.value, itemInfo = itemInfo.value,
                            onOpenLive = { openKind(playlist, TvContentKind.LIVE) },
                            onOpenPlaylists = { selectedPlaylist.value = null; previewChannel.value = null; channels.value = emptyList() },
                            onOpenSettings = { settingsOpen.value = true },
                            onPlaybackError = { error.value = it },
                            onSeek = { player.seekTo(it) },
                            onProgramClick = playArchive,
                            onPlayerBack = backToLive,
                            onSelectGroup = { selectedGroup.value = it },
                            onSearchQueryChange = { searchQuery.value = it },
                            onCloseSeries = {
                                openSeries(selectedPlaylist, scope, token, api, context, categories, playlists, memoryLists, guide, isXtreamList, contentKind, seriesParent, archiveOnly, previewChannel, playerOverlayOpen, selectedGroup, searchQuery, channels, refreshedAt, error, loading, listEpgUrls, customEpg, epgStatus, accessNotice, accessExpired, playing, installationId, pairing, pendingResumeUrl, kindPrefs, parentalUnlocked, autoRefreshHours, warnedLines, refreshing, providerExpiry, expiryNotice, providerLinks)
                            },
                            onRefresh = refreshList,
                            onChannelClick = { channel ->
                                // The first OK selects (preview or details); OK on the selected item plays it,
                                // and on a series opens its episodes.
                                when {
                                    previewChannel.value?.url != channel.url -> { backToLive(); previewChannel.value = channel }
                                    channel.isSeries -> openSeries(scope, selectedPlaylist, token, api, loading, error, seriesParent, selectedGroup, searchQuery, channels, accessNotice, accessExpired, context, playlists, playing, previewChannel, playerOverlayOpen, installationId, pairing, channel)
                                    else -> playing.value = channel
                                }
                            },
                            onOpenFullscreen = { playing.value = it },
                            onOpenMovies = { openKind(playlist, TvContentKind.MOVIES) },
                            onExit = { (context as? Activity)?.finish() },
                        )
                    }
                }
                pinGroup.value?.let { group ->
                    PinDialog(
                        group,
                        onCheck = { pin ->
                            categories.value.pinMatches(pin).also { matches ->
                                if (matches) {
                                    parentalUnlocked.value = true
                                    selectedGroup.value = group
                                    pinGroup.value = null
                                }
                            }
                        },
                        onClose = { pinGroup.value = null },
                    )
                }
            }
        }
        ClockOverlay(PlaylistCache.clockPosition(context), epgNow.value)
        expiryNotice.value?.let { NoticeCard(it, expiryNotice) }
        toast.value?.let {
            Text(it, color = Paper, fontSize = 16.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp).background(PanelRaised, RoundedCornerShape(6.dp)).padding(16.dp, 10.dp))
        }
    }
}

/** The clock in the chosen top corner ("right", "left"), or none ("off"). */
@Composable
private fun BoxScope.ClockOverlay(position: String, now: Long) {
    if (position == "off") return
    Text(
        java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(now)),
        color = Paper, fontSize = 18.sp,
        modifier = Modifier.align(if (position == "left") Alignment.TopStart else Alignment.TopEnd).padding(16.dp),
    )
}

/** The provider line expiry notice over the screen: OK or Back dismisses it. */
@Composable
private fun BoxScope.NoticeCard(notice: NoticeData, expiryNotice: MutableState<NoticeData?>) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(notice) { NoticeFocusRetry(focus)() }
    Row(
        Modifier.align(Alignment.Center).width(760.dp).background(PanelRaised, RoundedCornerShape(8.dp)).padding(30.dp)
            .focusRequester(focus).onKeyEvent { ExpiryNoticeKeyHandler(expiryNotice).invoke(it) }.focusable(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(notice.title, color = Lime, fontSize = 26.sp)
            Text(notice.message, color = Paper, fontSize = 17.sp, lineHeight = 25.sp)
            Text("OK ili Nazad zatvara obavještenje.", color = Muted, fontSize = 14.sp)
        }
        notice.payUrl?.let { PayQr(it, Modifier.width(240.dp)) }
    }
}
