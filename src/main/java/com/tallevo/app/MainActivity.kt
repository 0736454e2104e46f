/*
 * Runs a landscape TV player for IPTV lists. The activity shows a splash, then initializes the
 * view model that holds the session token and update state, and then shows the app root.
 * TalleVoApp keeps every piece of screen state in remembered MutableStates. It hands them to
 * top-level helpers (openSeries, refreshContent, refreshPlaylistNames, startPairing, stepChannel
 * and others), which launch coroutines on the root's scope and write their results back, so
 * recomposition shows them. A saved token leads to a status check and then the lists; no token
 * leads to a pairing code polled every 3 seconds. One ExoPlayer serves both preview and full
 * screen, and its URL follows whichever channel is shown.
 */
@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole UI in setContent and routes installer result intents to handleInstallStatus,
 * both when the activity starts and when it is already running.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape is requested before any content is set, so the first layout is already in
        // landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The launching intent goes through the installer check too; an ordinary launch intent has
        // no EXTRA_STATUS and is ignored there.
        handleInstallStatus(this, intent)
        setContent {
            MaterialTheme(colorScheme = talleVoColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = Ink) {
                    // showSplash uses remember, not rememberSaveable, so a recreated activity
                    // shows the splash again. The view model survives recreation, and its
                    // initialized flag keeps initialize() from running twice.
                    var showSplash by remember { mutableStateOf(true) }
                    // The repository is created once per composition. The factory that receives it
                    // only matters the first time the view model is created; after that the stored
                    // instance is returned with its original repository.
                    val repository = remember { IptvRepository(applicationContext) }
                    // This call creates the view model with the factory. TalleVoApp later calls
                    // viewModel() without a factory and gets this same instance from the
                    // activity's store. The default factory could not build IptvViewModel, because
                    // its constructor takes an argument.
                    val viewModel: IptvViewModel = viewModel(factory = IptvViewModelFactory(repository))
                    Box(Modifier.fillMaxSize()) {
                        // The splash comes first, so initialize() has already set the token and
                        // pending update by the time the root first composes.
                        if (showSplash) {
                            // The view model is initialized only when the splash finishes, just
                            // before the app root is first shown.
                            SplashScreen { viewModel.initialize(); showSplash = false }
                        } else {
                            // The app root (TalleVoApp) inside the app theme and the density scaled
                            // to a 1280x720 reference screen: ComposableSingletons lambdas 3, 2, 1.
                            `ComposableSingletons$MainActivityKt`.lambda_3.invoke(currentComposer, 0)
                        }
                        // The update banner sits over every screen.
                        UpdateBanner(viewModel = viewModel, modifier = Modifier.align(Alignment.BottomEnd))
                    }
                }
            }
        }
    }

    /**
     * Installer results sent to an activity that is already running arrive here instead of in
     * onCreate.
     */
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

/** Heading of the extra EPG address list. */
@Composable
fun ExtraEpgHeading() {
    Text("Dodatni EPG (XMLTV adrese)")
}

/** What the whole app shares: the backend client and this installation's id. */
class IptvRepository(val context: Context) {
    /**
     * One NorApi client per repository, pointed at the build's base URL.
     */
    val api = NorApi(BuildConfig.API_BASE_URL)
    /**
     * Lazy, so DeviceIdentity.get runs on the first read; TalleVoApp reads it during its first
     * composition.
     */
    val installationId: String by lazy { DeviceIdentity.get(context) }
}

/**
 * Holds the session token and the update state, which the root and the update banner both read.
 */
class IptvViewModel(val repository: IptvRepository) : ViewModel() {
    /**
     * null means there is no session: the root shows the pairing screen and the token effect does
     * nothing.
     */
    val token = mutableStateOf<String?>(null)
    /**
     * A downloaded update waiting to be installed; when it is non-null, the banner and the home
     * screen show the install prompt.
     */
    val pendingUpdate = mutableStateOf<PendingAppUpdate?>(null)
    val updating = mutableStateOf(false)
    val updateStage = mutableStateOf("")
    /**
     * null means the download size is unknown; the banner then shows the stage text without a
     * progress bar.
     */
    val updateFraction = mutableStateOf<Float?>(null)
    val updateMessage = mutableStateOf("")
    val initialized = mutableStateOf(false)

    /** Reads the saved token, settings and any downloaded update; the root starts its work after this. */
    fun initialize() {
        // Guards against a second call, for example after a recreated activity shows the splash
        // again.
        if (initialized.value) return
        val context = repository.context
        // Reads the token before the root composes, so the root's token effect starts with the
        // saved session rather than pairing.
        token.value = TokenStore.read(context)
        pendingUpdate.value = AppUpdateStore.pending(context)
        ResumeStore.load(context)
        // Copies the saved logo setting into the shared DisplayPrefs state that list rows read.
        DisplayPrefs.showLogos.value = PlaylistCache.showLogos(context)
        // Schedules background list syncing with the current refresh interval; the settings screen
        // calls it again when the interval changes.
        BackgroundSyncScheduler.schedule(context)
        // Set last, so initialized becomes true only after every step above has finished.
        initialized.value = true
    }
}

/**
 * Returns an IptvViewModel whatever modelClass asks for; that is why the unchecked cast is
 * suppressed.
 */
class IptvViewModelFactory(private val repository: IptvRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = IptvViewModel(repository) as T
}

/** Brand on the dark background for a moment, then onFinished. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, so the timer runs once while the splash is composed. If the splash leaves
    // composition sooner, the coroutine is cancelled and onFinished is not called.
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
    // Reads all three states up front, so any change to the fraction, the pending update or the
    // updating flag recomposes the banner.
    val fraction = viewModel.updateFraction.value
    val pending = viewModel.pendingUpdate.value
    val updating = viewModel.updating.value
    // With no download running and nothing pending, nothing is drawn at all.
    if (!updating && pending == null) return
    Column(modifier.padding(24.dp).width(340.dp).background(PanelRaised, RoundedCornerShape(6.dp)).padding(16.dp)) {
        // A running download takes precedence over an already pending update; the stage text falls
        // back to a generic label when blank.
        if (updating) {
            Text(viewModel.updateStage.value.ifBlank { "Ažuriranje…" }, color = Paper, fontSize = 15.sp)
            // The bar appears only when the fraction is known; a null fraction shows text alone.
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
    // Only PackageInstaller status intents carry EXTRA_STATUS; all other intents return here
    // untouched.
    if (intent == null || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
    // STATUS_FAILURE is the default only if the extra cannot be read as an int; any unlisted
    // status also goes to the failure branch.
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
        // The session needs the user's consent. The nested EXTRA_INTENT opens the system
        // confirmation screen, and if it is missing nothing happens.
        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
            @Suppress("DEPRECATION")
            val confirm = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else intent.getParcelableExtra(Intent.EXTRA_INTENT)
            if (confirm != null) activity.startActivity(confirm)
        }
        // A successful install clears any earlier failure, so the failure toast effect in
        // TalleVoApp does not show it again.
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
    // Keeps every screen's state as remembered MutableStates and passes them to the helpers below.
    // The screen shown is chosen in this order: no token, expired access, settings, no list
    // selected, and otherwise the list screen.
    val context = LocalContext.current
    // Resolves the instance the activity already created with its factory, because both use the
    // activity's ViewModelStore.
    val viewModel: IptvViewModel = viewModel()
    val api = viewModel.repository.api
    val installationId = viewModel.repository.installationId
    val scope = rememberCoroutineScope()
    // The token lives in the view model, so it survives recreation; the states below it are only
    // remembered.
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
    // Plain HashMap keyed "playlistId:KIND" (as refreshContent writes it) holding lists already
    // fetched. It is not observable, so writes to it never cause recomposition.
    val memoryLists = remember { HashMap<String, CachedPlaylistResult>() }
    val guide = remember { mutableStateOf<EpgGuide?>(null) }
    val isXtreamList = remember { mutableStateOf(false) }
    val contentKind = remember { mutableStateOf(TvContentKind.LIVE) }
    val seriesParent = remember { mutableStateOf<TvChannel?>(null) }
    val archiveOnly = remember { mutableStateOf(false) }
    // "Sve" is the group meaning all channels; several places reset to it and LiveChannelScreen
    // puts it first.
    val selectedGroup = remember { mutableStateOf("Sve") }
    val searchQuery = remember { mutableStateOf("") }
    val refreshedAt = remember { mutableStateOf<Long?>(null) }
    val listEpgUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val customEpg = remember { mutableStateOf(PlaylistCache.customEpg(context)) }
    val epgStatus = remember { mutableStateOf("") }
    val pendingResumeUrl = remember { mutableStateOf<String?>(null) }
    val parentalUnlocked = remember { mutableStateOf(false) }
    val autoRefreshHours = remember { mutableStateOf(PlaylistCache.autoRefreshHours(context)) }
    // Ids of lists whose expiry notice has already been shown in this composition; refreshContent
    // adds to it so each list warns at most once.
    val warnedLines = remember { HashSet<String>() }
    val refreshing = remember { mutableStateOf(false) }
    val providerExpiry = remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }
    val expiryNotice = remember { mutableStateOf<NoticeData?>(null) }
    val providerLinks = remember { mutableStateOf<List<ProviderLink>>(emptyList()) }
    // Counts per list and kind used by reportChannelGroups to report groups only once.
    val reportedGroups = remember { HashMap<String, Int>() }
    val previousChannel = remember { mutableStateOf<TvChannel?>(null) }
    val archiveUrl = remember { mutableStateOf<String?>(null) }
    val archiveProgram = remember { mutableStateOf<TvProgram?>(null) }
    val itemInfo = remember { mutableStateOf<ItemInfo?>(null) }
    val settingsOpen = remember { mutableStateOf(false) }
    val pinGroup = remember { mutableStateOf<String?>(null) }
    val favoriteKeys = remember { mutableStateOf(PlaylistCache.favorites(context)) }
    val toast = remember { mutableStateOf<String?>(null) }
    // A timestamp rather than a flag: each new toast sets it, which restarts the 3.5 s hide effect
    // even when the text is the same.
    val toastStamp = remember { mutableStateOf(0L) }
    // Ticks every minute for the clock and the guide. Settings toggles also bump it so that values
    // read directly from PlaylistCache, which are not states, are read again.
    val epgNow = remember { mutableStateOf(System.currentTimeMillis()) }
    // The app update (the banner reads the view model's part).
    val availableRelease = remember { mutableStateOf<TvAppRelease?>(null) }
    val updateCheckedAt = remember { mutableStateOf(0L) }
    val updatePrompt = remember { mutableStateOf(false) }
    val updatePromptShown = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition with the current states; callers invoke it with (), which
    // downloads the available release and hands it to the installer.
    val installUpdate = InstallPendingUpdateAction(context, availableRelease, scope, viewModel.updating, api, viewModel.updateStage, viewModel.updateFraction, viewModel.pendingUpdate, viewModel.updateMessage, toast, toastStamp)
    // One player for preview and full screen, with its listener and lifecycle handling.
    val player = remember { buildTvPlayer(context) }
    val playbackUi = remember { PlaybackUi() }
    // A one-element array, so the listener can count automatic retries without triggering
    // recomposition. It is reset for each new stream and on manual retry.
    val retries = remember { IntArray(1) }
    // True only while a live list plays its live stream. An archive programme or a movie or series
    // list makes it false, which changes how retries and resuming seek.
    val liveNow = remember { derivedStateOf { archiveUrl.value == null && contentKind.value == TvContentKind.LIVE } }
    val refreshedOrNow = remember { derivedStateOf { refreshedAt.value ?: System.currentTimeMillis() } }
    val hlsUrls = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Callback holders: the effects below are created once per player, so they read these states
    // to reach the latest lambdas, which are reassigned on every recomposition.
    val onFinalFailure = remember { mutableStateOf<(StreamProblem) -> Unit>({}) }
    val staleRefresh = remember { mutableStateOf<() -> Unit>({}) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the player alone, so the listener stays attached across recompositions and is
    // removed only when the player changes or the root is disposed.
    DisposableEffect(player) { playerListenerEffect(player, playbackUi, retries, liveNow, scope, onFinalFailure, hlsUrls) }
    // Re-created if the lifecycle owner or the player changes; it receives staleRefresh so a
    // resume with an old list can trigger refreshList.
    DisposableEffect(lifecycleOwner, player) { lifecyclePlaybackEffect(lifecycleOwner, player, liveNow, refreshedOrNow, staleRefresh, retries, playbackUi) }
    // Frees the player's decoders when the root leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }

    // Reloads the account's lists; on an access error it also clears the session state passed in.
    val refreshNames = RefreshPlaylistNamesAction(scope, api, context, loading, error, token, playlists, accessNotice, accessExpired, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, installationId, pairing)
    // Fetches the account status (access end, idle video, provider links, expiry) and may set
    // accessExpired or end the session.
    val statusCheck: suspend (String) -> Unit = { active ->
        refreshTvStatus(api, active, idleVideoUrl, accessUntil, providerLinks, diagnostics, accessExpired, accessNotice, context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, installationId, loading, error, pairing)
    }
    // Category settings for the open list and kind; with no list the id is null, and it is
    // recomputed on every recomposition.
    val kindPrefs = categories.value.forList(selectedPlaylist.value?.id, contentKind.value)
    // Opens one content kind of a list. It is given all the list states because it resets the
    // group, search, guide and channels and then loads from memory, disk or the network.
    val openKind: (TvPlaylist, TvContentKind) -> Unit = { playlist, kind ->
        openContent(scope, token, api, context, categories, playlists, memoryLists, selectedPlaylist, guide, isXtreamList, contentKind, seriesParent, archiveOnly, previewChannel, playerOverlayOpen, selectedGroup, searchQuery, channels, refreshedAt, error, loading, listEpgUrls, customEpg, epgStatus, accessNotice, accessExpired, playing, installationId, pairing, pendingResumeUrl, kindPrefs, parentalUnlocked, autoRefreshHours, warnedLines, refreshing, providerExpiry, expiryNotice, providerLinks, playlist, kind)
    }
    // Reads the list and token when called, not when built, and does nothing unless both are set.
    val refreshList: () -> Unit = {
        val playlist = selectedPlaylist.value
        val active = token.value
        if (playlist != null && active != null) scope.launch {
            refreshPlaylistContent(playlist, active, contentKind, api, context, warnedLines, memoryLists, refreshing, channels, loading, error, guide, scope, playlists, listEpgUrls, token, selectedPlaylist, isXtreamList, customEpg, epgStatus, accessNotice, accessExpired, playing, previewChannel, playerOverlayOpen, installationId, pairing, providerExpiry, expiryNotice, providerLinks, refreshedAt, pendingResumeUrl, kindPrefs, parentalUnlocked)
        }
    }
    // Reassigned on every recomposition so the lifecycle and listener effects always call lambdas
    // that capture the current list, token and channels.
    staleRefresh.value = refreshList
    // On a final playback failure the problem is reported for the full-screen channel, or for the
    // previewed one if nothing is full screen.
    onFinalFailure.value = { problem -> (playing.value ?: previewChannel.value)?.let { reportProblem(it, player, scope, token, diagnostics, api, problem) } }

    // Start-up without a token: a new pairing code (an ended session gets its own from
    // expireDeviceSession).
    LaunchedEffect(Unit) {
        // Checked only at the first composition; a token that appears later is handled by the
        // token effect.
        if (token.value == null) startPairing(scope, api, installationId, loading, error, pairing)
    }
    // Start-up and every new session: status first, then the lists (the cached index, then the
    // account's), so the last channel opens only once access is known.
    LaunchedEffect(token.value) {
        // Restarts whenever the token changes, including right after pairing saves a new one; a
        // null token stops it.
        val active = token.value ?: return@LaunchedEffect
        // The status check runs first and may mark access as expired or end the session; that is
        // why the checks below read the states again.
        statusCheck(active)
        // The cached index is shown at once, before the network answers.
        PlaylistCache.readPlaylistIndex(context)?.let { playlists.value = it }
        if (!accessExpired.value && token.value != null) {
            // refreshNames launches its own coroutine, so the preload below does not wait for the
            // fresh list.
            refreshNames()
            preloadPlaylistMemory(memoryLists, context, playlists)
        }
    }
    // The phone side confirms the code: the token is saved and the app moves on. An expired or
    // used code is shown and replaced by a new one.
    LaunchedEffect(pairing.value) {
        val current = pairing.value ?: return@LaunchedEffect
        // Polls every 3 s. pollPairing returns null until the phone confirms, and the Elvis
        // operator then continues the loop.
        while (true) {
            delay(3000)
            val accessToken = try {
                api.pollPairing(current)
            } catch (failure: Exception) {
                error.value = failure.message ?: "Povezivanje nije uspjelo."
                // An expired or used code starts a new pairing. Because pairing.value changes,
                // this effect is cancelled and a new one polls the new code.
                startPairing(scope, api, installationId, loading, error, pairing)
                return@LaunchedEffect
            } ?: continue
            // The token is saved before the states change, so a restart right after confirmation
            // still finds it.
            TokenStore.save(context, accessToken)
            pairing.value = null
            error.value = ""
            // Setting the token last starts the token effect (status, then lists) and switches the
            // screen away from pairing.
            token.value = accessToken
            return@LaunchedEffect
        }
    }
    LaunchedEffect(accessExpired.value) {
        // Fetched only when access becomes expired; a failed call and a blank URL both become
        // null, so the expired screen shows no payment link.
        if (accessExpired.value) payUrl.value = runCatching { api.appPaymentUrl() }.getOrNull()?.ifBlank { null }
    }
    // The update check at start, and the provider expiry of each list for the home screen.
    LaunchedEffect(Unit) {
        // Checks for an update once at start; a newer release sets availableRelease and raises
        // updatePrompt.
        runUpdateCheck(scope, updateCheckedAt, context, api, viewModel.pendingUpdate, viewModel.updateMessage, toast, toastStamp, availableRelease, updatePrompt, updatePromptShown)
    }
    // A newer release that a check found is downloaded at once (progress in the update banner),
    // kept as the pending update and handed to the installer.
    LaunchedEffect(updatePrompt.value) {
        if (updatePrompt.value) {
            // Lowered before installing, so the next check that raises it changes the key again
            // and restarts this effect.
            updatePrompt.value = false
            if (availableRelease.value != null) installUpdate()
        }
    }
    LaunchedEffect(playlists.value) {
        val active = token.value ?: return@LaunchedEffect
        // Queries each list's expiry one after another; a failing query stores null for that id,
        // and if two lists share an id the later one wins.
        providerExpiry.value = playlists.value.associate { it.id to runCatching { api.providerExpiry(it, active) }.getOrNull() }
        // With "Zadnji kanal" on, the last list opens once at start and its channel plays.
        val last = PlaylistCache.lastWatched(context)
        // Resumes the last list at most once. It runs only with no list open, a saved last list,
        // the resume setting on, and no resume already pending, so later changes to the playlists
        // do not reopen it.
        if (selectedPlaylist.value == null && last != null && PlaylistCache.resumeLastChannel(context) && pendingResumeUrl.value == null) {
            playlists.value.firstOrNull { it.id == last.first }?.let { playlist ->
                pendingResumeUrl.value = last.second
                openKind(playlist, TvContentKind.LIVE)
                // With refresh-on-start enabled, the resumed list is also fetched fresh, on top of
                // whatever openKind showed from the caches.
                if (PlaylistCache.refreshOnStart(context)) refreshList()
            }
        }
    }
    // The groups of an opened list are reported once per list and kind.
    LaunchedEffect(channels.value, contentKind.value) {
        // Runs again when the channels or the kind change; reportedGroups keeps each list and kind
        // from being reported twice.
        reportChannelGroups(reportedGroups, api, selectedPlaylist, token, seriesParent, channels, contentKind)
    }
    LaunchedEffect(Unit) {
        while (true) {
            // A minute tick for the clock and the current programme; it is cancelled only when the
            // root leaves composition.
            delay(60_000)
            epgNow.value = System.currentTimeMillis()
        }
    }
    LaunchedEffect(AppUpdateStore.installFailure.value) {
        // Runs again whenever the install failure text changes, including when a success clears it
        // to null.
        InstallFailureToast(AppUpdateStore.installFailure.value, viewModel.updating, toast, toastStamp)()
    }
    LaunchedEffect(toastStamp.value) {
        // When a newer stamp arrives, this effect is cancelled and restarted, so each toast gets a
        // full 3.5 s.
        delay(3500)
        toast.value = null
    }
    // The preview or full-screen channel plays its stream (an archive programme when one is chosen);
    // nothing plays while the subscription has expired.
    val current = (playing.value ?: previewChannel.value?.takeIf { it.isLive })?.takeUnless { accessExpired.value }
    // A chosen archive programme replaces the channel's own URL until backToLive clears it.
    val streamUrl = if (current == null) null else archiveUrl.value ?: current.url
    // Keyed on the URL alone, so two channels sharing a URL do not reload the player when you
    // switch between them.
    LaunchedEffect(streamUrl) {
        if (streamUrl == null || current == null) {
            player.stop()
            return@LaunchedEffect
        }
        // A new stream starts with a fresh retry budget.
        retries[0] = 0
        // The headers are set before the media item is built, so the requests for this stream
        // carry this channel's headers.
        StreamHeaders.current = current.headers.orEmpty()
        // The HLS hint applies to URLs the player listener has already learned are HLS.
        player.setMediaItem(tvMediaItem(streamUrl, streamUrl in hlsUrls.value, current))
        player.prepare()
        player.playWhenReady = true
        // Stores the channel's own URL, not the archive URL, so resuming opens the live channel.
        selectedPlaylist.value?.let { PlaylistCache.setLastWatched(context, it.id, current.url) }
    }
    // Movies and series show their details when selected.
    LaunchedEffect(previewChannel.value, contentKind.value) {
        val item = previewChannel.value
        val playlist = selectedPlaylist.value
        // Cleared first, so the details of a previous item never show next to a new one while the
        // request runs.
        itemInfo.value = null
        // Only movies and series have details; a failed request leaves the info at null.
        if (item != null && playlist != null && contentKind.value != TvContentKind.LIVE) {
            itemInfo.value = runCatching { api.itemInfo(playlist, item, token.value) }.getOrNull()
        }
    }

    val active = token.value
    val playlist = selectedPlaylist.value
    // Back leaves settings, and a list's screen, for the lists ("Nazad na daljinskom vraća na listu").
    BackHandler(enabled = active != null && (settingsOpen.value || (playlist != null && playing.value == null))) {
        // Settings close before the list; leaving a list also clears the preview, which stops
        // preview playback.
        if (settingsOpen.value) settingsOpen.value = false else { selectedPlaylist.value = null; previewChannel.value = null }
    }
    Box(Modifier.fillMaxSize()) {
        when {
            // accessNotice, when set, replaces the ordinary error text on the pairing screen.
            active == null -> PairingScreen(
                pairing.value, loading.value, accessNotice.value ?: error.value, viewModel.pendingUpdate.value, viewModel.updateMessage.value,
                onInstallUpdate = installUpdate, onRetry = StartPairingAction(scope, api, installationId, loading, error, pairing),
            )
            // The retry runs the status check again, then reloads the lists only if access came
            // back and the session still exists.
            accessExpired.value -> AccessExpiredScreen(payUrl.value) {
                scope.launch {
                    statusCheck(active)
                    if (!accessExpired.value && token.value != null) refreshNames()
                }
            }
            // Settings read several values straight from PlaylistCache. Their toggles therefore
            // bump epgNow after saving, which recomposes the root so the new values are read
            // again. Changing the refresh hours also reschedules the background sync.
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
                        // A new EPG address clears and reloads the guide of the open list, so it
                        // takes effect at once; with no list open it is only saved.
                        loadGuide(scope, playlists, listEpgUrls, api, context, memoryLists, token, selectedPlaylist, isXtreamList, customEpg, guide, epgStatus, channels, contentKind, accessNotice, accessExpired, playing, previewChannel, playerOverlayOpen, installationId, loading, error, pairing, list)
                    }
                },
                epgStatus = epgStatus.value,
                onBack = { settingsOpen.value = false },
                onCheckUpdates = { checkForUpdate(scope, updateCheckedAt, context, api, viewModel.pendingUpdate, viewModel.updateMessage, toast, toastStamp, availableRelease, updatePrompt, updatePromptShown, true) },
                onResetApp = ResetAppAction(scope, memoryLists, context),
                onExit = { (context as? Activity)?.finish() },
            )
            // The list picker. It receives only the expiries that are known, because a null expiry
            // is dropped before the call.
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
                providerExpiry = providerExpiry.value.mapNotNull { (id, at) -> at?.let { id to it } }.toMap(),
                onExit = { (context as? Activity)?.finish() },
            )
            else -> {
                // Hides channels in locked groups unless the parental PIN was accepted or the
                // channel is allowed anyway.
                val shown = channels.value.filter { isUnlockedOrAllowed(kindPrefs, parentalUnlocked, it) }
                val favorites = FavoritesState(
                    playlist.id, favoriteKeys.value,
                    onToggle = { key, channel -> toggleFavorite(context, favoriteKeys, toast, toastStamp, key, channel) },
                    onMove = { key, delta -> moveFavorite(context, favoriteKeys, key, delta) },
                )
                // Lists each locked group that is not hidden once, so the rules can ask for the
                // PIN.
                val rules = CategoryRules(
                    kindPrefs, parentalUnlocked.value,
                    channels.value.map { it.group }.distinct().filter { kindPrefs.isLocked(it) && !kindPrefs.isHidden(it) },
                    onRequestUnlock = { pinGroup.value = it },
                )
                // The step, jump and archive actions are rebuilt on each recomposition with the
                // current channel and visible list.
                val step = StepChannelAction(playing.value ?: previewChannel.value, shown, favorites, selectedGroup, archiveOnly, searchQuery, previewChannel, playing)
                val jump = JumpToNumberAction(shown, previousChannel, previewChannel, playing, selectedGroup, archiveOnly)
                val playArchive = PlayArchiveAction(playing.value ?: previewChannel.value, scope, selectedPlaylist, token, api, archiveUrl, archiveProgram, error)
                // Clearing the archive URL makes streamUrl fall back to the channel URL, which
                // reloads the live stream.
                val backToLive = { archiveUrl.value = null; archiveProgram.value = null }
                // Favorites and category rules reach the list screen and its rows through
                // composition locals, not parameters.
                CompositionLocalProvider(LocalFavorites provides favorites, LocalCategoryRules provides rules) {
                    val fullscreen = playing.value
                    if (fullscreen != null) {
                        // Composed after the root handler, so Back in full screen first closes the
                        // overlay or the channel and also leaves any archive programme.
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
                        // The list screen with the groups, the items and the preview; full-screen
                        // playback replaces it while playing is set.
                        LiveChannelScreen(
                            playlist = playlist, player = player, channels = shown,
                            selectedGroup = selectedGroup.value, searchQuery = searchQuery.value,
                            selectedChannel = previewChannel.value,
                            selectedIndex = shown.indexOfFirst { it.url == previewChannel.value?.url },
                            loading = loading.value, refreshing = refreshing.value, status = error.value,
                            lastUpdatedAt = refreshedAt.value, api = api, token = active,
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
                                    // Compared by URL, so a second entry with the same URL counts
                                    // as already selected and the next OK plays it.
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
                // Only a correct PIN closes the dialog. It unlocks every locked group for the rest
                // of the composition, not just this group, and then selects the group that asked.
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
        // Reads the corner setting on every recomposition; the minute tick keeps both the time and
        // the position current.
        ClockOverlay(PlaylistCache.clockPosition(context), epgNow.value)
        // Shown above the current screen; the card clears the state itself when OK or Back is
        // pressed.
        expiryNotice.value?.let { NoticeCard(it, expiryNotice) }
        toast.value?.let {
            Text(it, color = Paper, fontSize = 16.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp).background(PanelRaised, RoundedCornerShape(6.dp)).padding(16.dp, 10.dp))
        }
    }
}

/** The clock in the chosen top corner ("right", "left"), or none ("off"). */
@Composable
private fun BoxScope.ClockOverlay(position: String, now: Long) {
    // "off" hides the clock; "left" goes top-left, and any other value, "right" included, goes
    // top-right.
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
    // Asks for focus whenever the notice changes, so the remote's OK and Back reach this card and
    // not the screen behind it.
    val focus = remember { FocusRequester() }
    LaunchedEffect(notice) { NoticeFocusRetry(focus)() }
    // The focusRequester comes before focusable, so the requester targets this card. The key
    // handler clears expiryNotice to dismiss it.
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
        // A QR of the payment link appears only when the notice carries one.
        notice.payUrl?.let { PayQr(it, Modifier.width(240.dp)) }
    }
}

/**
 * The app's shared palette; talleVoColorScheme maps these colors onto the Material dark roles.
 */
val Ink = Color(0xFF10151D)
val Panel = Color(0xFF171E29)
val PanelRaised = Color(0xFF202B38)
val Paper = Color(0xFFF3F5F8)
val Muted = Color(0xFFACB7C3)
val Lime = Color(0xFFD4EE72)
val Blue = Color(0xFF91B7FF)

/**
 * The home screen of saved lists, with the account and update panel beside it. All actions are
 * callbacks, and state lives in the caller.
 */
@Composable
fun HomeScreen(
    playlists: List<TvPlaylist>,
    loading: Boolean,
    message: String,
    refreshHours: Int,
    update: PendingAppUpdate?,
    updateMessage: String,
    onCheck: () -> Unit,
    onPlaylistClick: (TvPlaylist) -> Unit,
    onSettings: () -> Unit,
    onInstallUpdate: () -> Unit,
    onConnectAnother: () -> Unit,
    providerExpiry: Map<String, Long> = emptyMap(),
    onExit: () -> Unit = {}
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 34.dp), verticalArrangement = Arrangement.spacedBy(28.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandHeader("Vaš IPTV prostor")
            Spacer(Modifier.weight(1f))
            // 0 hours means lists refresh only on request; any other value is shown as the
            // automatic interval.
            Text(if (refreshHours == 0) "Osvježavanje: ručno" else "Automatski: nakon $refreshHours h", color = Muted, fontSize = 15.sp)
            Spacer(Modifier.width(20.dp))
            FocusButton("Podešavanja", onSettings, modifier = Modifier.width(190.dp))
            Spacer(Modifier.width(12.dp))
            IconFocusButton("⏻", "Izlaz", onExit)
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1.45f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text("Moje liste", fontSize = 38.sp, fontWeight = FontWeight.SemiBold)
                        // The count uses "liste" for 2 to 4 and "lista" otherwise, so 1 gives "1
                        // lista", 3 gives "3 liste", and 5 or 21 give "lista".
                        Text(
                            if (playlists.isEmpty()) "Tvoje liste provajdera, spremne na jednom mjestu."
                            else "${playlists.size} ${if (playlists.size in 2..4) "liste" else "lista"} povezane s nalogom",
                            color = Muted,
                            fontSize = 17.sp,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                    // While loading, the label changes and the button loses its primary style; it
                    // is still clickable.
                    FocusButton(if (loading) "Provjeravam..." else "Provjeri naloge", onCheck, modifier = Modifier.width(220.dp), primary = !loading)
                }
                if (message.isNotBlank()) {
                    Text(message, color = Color(0xFFFFB6A9), fontSize = 15.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 12.dp))
                }
                Spacer(Modifier.height(16.dp))
                // The empty panel has two states: loading, or no lists saved yet, with
                // instructions.
                if (playlists.isEmpty()) {
                    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(8.dp)).padding(28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(if (loading) "Učitavam tvoje liste…" else "Još nema sačuvanih lista", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                        if (!loading) Text("Dodaj M3U/M3U8 ili Xtream listu na playlist-portal.example. Povezane liste će se pojaviti ovdje.", color = Muted, fontSize = 17.sp, lineHeight = 25.sp)
                    }
                } else {
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each row shows a list and its provider expiry; a click opens its live
                        // channels.
                        playlistItems(playlists, providerExpiry, onPlaylistClick)
                    }
                }
            }
            Column(Modifier.weight(.72f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text("NOR IPTV", color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("Gledaj po svom.", fontSize = 29.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp)
                Text("Izaberi listu. Gledaj omiljeni sadržaj. Tvoje liste ostaju sačuvane na ovom TV-u i otvaraju se odmah.\n\nNOR IPTV je isključivo media player za reprodukciju sadržaja koji korisnik sam doda. Ne nudimo, ne prodajemo i ne hostujemo TV kanale, filmove niti bilo kakve liste. Koristite samo liste i usluge za koje imate pravo pristupa.", color = Muted, fontSize = 16.sp, lineHeight = 24.sp)
                Spacer(Modifier.weight(1f))
                Text(if (refreshHours == 0) "Lista se osvježava samo kada izabereš Osvježi." else "Liste se osvježavaju u pozadini približno svakih $refreshHours sati i pri otvaranju ako su zastarjele.", color = Paper, fontSize = 15.sp, lineHeight = 22.sp)
                // A downloaded update wins over the status text; the message appears only when
                // nothing is pending.
                if (update != null) {
                    Text("Verzija ${update.versionName} je preuzeta i spremna.", color = Lime, fontSize = 15.sp)
                    FocusButton("Instaliraj ažuriranje", onInstallUpdate, modifier = Modifier.fillMaxWidth())
                } else if (updateMessage.isNotBlank()) {
                    Text(updateMessage, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
                }
                // Ends this device's session so that another account can be paired.
                FocusButton("Poveži drugi nalog", onConnectAnother, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

// The playlist rows of the home screen, each with its provider expiry.
private fun LazyListScope.playlistItems(playlists: List<TvPlaylist>, providerExpiry: Map<String, Long>, onOpen: (TvPlaylist) -> Unit) {
    // The item content is built once per call and invoked for each index. Keys are the list ids,
    // so ids must be unique, as lazy list keys must be.
    val content = HomePlaylistItem(playlists, providerExpiry, onOpen)
    items(playlists.size, key = { playlists[it].id }) { content(this, it) }
}

/**
 * A variant of the home screen that lists playlists with their saved time from a string map and
 * offers add, refresh and delete-all actions.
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
    Column(modifier = Modifier.fillMaxSize().padding(56.dp, 34.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Text("Moj NoriTV", fontSize = 34.sp, fontWeight = FontWeight.W600)
        Text(
            "Odaberite listu za gledanje. Podatke učitava TV skeniranjem Barcode/QR koda ili IPTV URL-a.",
            color = Muted, fontSize = 15.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            FocusButton(if (importing) "Učitavam…" else "+ Dodaj / skeniraj listu", onAdd, Modifier.width(270.dp))
            // Refresh is disabled while an import runs; the add button only changes its label.
            FocusButton("↻ Osvježi listu", onRefresh, Modifier.width(220.dp), enabled = !importing)
            if (playlists.isNotEmpty()) {
                // Delete-all is offered only when there are lists.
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

/**
 * The list screen: groups on the left, items in the middle (rows, or a poster grid for movies and
 * series), and a preview on the right. It filters and sorts locally; every change goes back
 * through callbacks.
 */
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
    token: String,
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
    // requestFocus throws if the field is not attached yet; runCatching drops that case and leaves
    // focus where it was.
    LaunchedEffect(searchOpen) {
        if (searchOpen) runCatching { searchFocus.requestFocus() }
    }
    // Active only while search is open. Back clears the query and closes the field, before the
    // root's handlers see it.
    BackHandler(enabled = searchOpen) {
        onSearchQueryChange("")
        searchOpen = false
    }
    // Computed again only when the channel list changes; it decides whether the archive toggle is
    // offered.
    val anyArchive = remember(channels) { channels.any { it.hasArchive } }
    val favorites = LocalFavorites.current
    val categoryRules = LocalCategoryRules.current
    // Used as a remember key, so a new resume point rebuilds the groups, which can include the
    // continue-watching group.
    val resumePoints = ResumeStore.points
    val favoriteKeys = favorites?.keys
    // Groups come from the channels that pass the archive filter, minus "Sve", distinct and
    // sorted. Category rules may reorder or drop them, "Sve" goes first, and then favorites are
    // added.
    val visibleGroups = remember(channels, archiveOnly, favoriteKeys, categoryRules, resumePoints) {
        val groups = channels.filter { !archiveOnly || it.hasArchive }
            .map { it.group }.filterNot { it == "Sve" }.distinct().sorted()
        val ordered = categoryRules?.groupsFor(groups) ?: groups
        (listOf("Sve") + ordered).withFavoritesGroup(channels, favorites)
    }
    // Naslovi emisija koji odgovaraju pretrazi, po URL-u kanala.
    val programmeMatchesState = produceState<Map<String, String>>(emptyMap(), channels, searchQuery, epgGuide, contentKind) {
        // Queries shorter than 3 characters, a missing guide, and non-live kinds skip the
        // programme search entirely.
        val query = searchQuery.trim()
        val guide = epgGuide
        if (query.length < 3 || guide == null || contentKind != TvContentKind.LIVE) {
            value = emptyMap()
            return@produceState
        }
        // Each keystroke changes a key and restarts this producer, which cancels the wait; the
        // guide is scanned only after a 350 ms pause.
        delay(350)
        // The guide scan runs on Dispatchers.Default, off the main thread. Each channel keeps only
        // its first matching programme. Channels sharing a URL collapse to one map entry, with the
        // last one winning.
        value = withContext(Dispatchers.Default) { programmeMatches(channels, guide, query) }
    }
    val programmeMatches by programmeMatchesState
    val favoriteOrder = favorites?.order
    // Resume points are a key only in the continue-watching group, so new points re-sort that
    // group and leave the others alone.
    val watchingPoints = if (selectedGroup == CONTINUE_GROUP) resumePoints else null
    val visibleChannels = remember(channels, selectedGroup, searchQuery, archiveOnly, favoriteOrder, programmeMatches, watchingPoints) {
        // A channel stays if it is in the group, passes the archive filter, and either the query
        // is blank or its name or a programme title matches, ignoring case.
        val filtered = channels.filter { channel ->
            inGroup(channel, selectedGroup, favorites) && (!archiveOnly || channel.hasArchive) &&
                (searchQuery.isBlank() ||
                    channel.name.contains(searchQuery.trim(), ignoreCase = true) ||
                    programmeMatches.containsKey(channel.url))
        }
        when {
            // Favorites follow the user's own order and "🆕 Novo" puts the newest first.
            // Continue-watching puts the most recently watched first, with never-watched items
            // counted as 0 and placed last.
            selectedGroup == "★ Favoriti" && favorites != null -> favorites.sorted(filtered)
            selectedGroup == "🆕 Novo" -> newestFirst(filtered)
            selectedGroup == CONTINUE_GROUP -> filtered.sortedByDescending { ResumeStore.lastWatched(it) ?: 0L }
            else -> filtered
        }
    }
    // Movie and series lists use the poster grid; the episodes of an opened series use rows.
    val posters = contentKind != TvContentKind.LIVE && openSeries == null
    val gridState = rememberLazyGridState()
    val movingUrlState = remember { mutableStateOf<String?>(null) }
    var movingUrl by movingUrlState
    // Leaving the group ends any move in progress.
    LaunchedEffect(selectedGroup) { movingUrl = null }
    val listState = rememberLazyListState()
    // Kanal koji se pomjera drži se u vidljivom dijelu liste.
    LaunchedEffect(visibleChannels, movingUrl) {
        val url = movingUrl ?: return@LaunchedEffect
        val index = visibleChannels.indexOfFirst { it.url == url }
        val visible = listState.layoutInfo.visibleItemsInfo
        // Scrolls only when the moved item sits at or beyond either edge of the visible rows. Rows
        // keep 3 items above it and the grid keeps 6; for example index 20 scrolls to 17 in rows.
        if (index >= 0 && (visible.isEmpty() || index <= visible.first().index || index >= visible.last().index)) {
            if (posters) {
                gridState.scrollToItem((index - 6).coerceAtLeast(0))
            } else {
                listState.scrollToItem((index - 3).coerceAtLeast(0))
            }
        }
    }
    val previewFocus = remember { FocusRequester() }
    // Vraća fokus na izabrani kanal; do tri pokušaja dok se red ne prikaže.
    LaunchedEffect(Unit) {
        // Runs once when the screen appears. With no selection, or a selection filtered out of
        // view, focus is left alone.
        val current = selectedChannel ?: return@LaunchedEffect
        val index = visibleChannels.indexOfFirst { it.url == current.url }
        if (index < 0) return@LaunchedEffect
        listState.scrollToItem((index - 3).coerceAtLeast(0))
        repeat(3) {
            delay(80)
            // requestFocus throws until the selected row that holds previewFocus is composed; each
            // failure waits 80 ms, so the attempts give up after about 240 ms.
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
            // Inside a series the left side offers only the way back to the series; otherwise it
            // shows the lists and settings.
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
                // Joins the known parts with a dot. With no expiry and no refresh it reads "Lista
                // još nije preuzeta", because the first letter is capitalised.
                val age = listOfNotNull(
                    expiryLabel?.let { "Linija $it" },
                    if (lastUpdatedAt != null) "sačuvano ${formatUpdatedAt(lastUpdatedAt)}"
                    else "lista još nije preuzeta"
                ).joinToString("  ·  ").replaceFirstChar { it.uppercase() }
                Text(age, color = Muted, fontSize = 14.sp)
            }

            // The archive toggle appears only for live lists in which some channel has an archive.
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
            // hasVod is the Xtream flag, so only Xtream lists offer movies and series. The series
            // button stays visible inside a series as the way back.
            if (hasVod) {
                if (contentKind != TvContentKind.MOVIES) {
                    FocusButton("Filmovi", onOpenMovies, Modifier.width(150.dp))
                    Spacer(Modifier.width(12.dp))
                }
                if (contentKind != TvContentKind.SERIES || openSeries != null) {
                    FocusButton("Serije", onOpenSeries, Modifier.width(150.dp))
                    Spacer(Modifier.width(12.dp))
                }
            }
            IconFocusButton(
                "🔍",
                if (!searchOpen && searchQuery.isBlank()) "Traži" else "Zatvori",
                {
                    // One button toggles search: with search open or a query typed, it clears the
                    // query and closes; otherwise it opens the field.
                    if (searchOpen || searchQuery.isNotBlank()) {
                        onSearchQueryChange("")
                        searchOpen = false
                    } else {
                        searchOpen = true
                    }
                },
            )
            Spacer(Modifier.width(12.dp))
            // Disabled while a refresh runs, so refreshes never overlap from this button.
            IconFocusButton(
                if (refreshing) "…" else "⟳",
                "Osvježi", onRefresh, enabled = !refreshing,
            )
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
                    buildChannelGroupItems(visibleGroups, categoryRules, selectedGroup, refreshing, onSelectGroup, this)
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = (if (posters) Modifier.weight(1.35f) else Modifier.width(380.dp)).fillMaxHeight(),
            ) {
                // The heading prefers the episode view, then the selected group, and then the
                // kind.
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
                // The field stays visible while a query exists even if search was closed, so the
                // active filter can be seen.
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
                    // Empty states in order: loading, no search results, and otherwise an empty
                    // list.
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
                        // Rows receive the match and moving states themselves rather than their
                        // values, so they read the programme matches and set the item being moved
                        // directly.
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
                // In movie or series lists with nothing selected, an http idle URL plays as video,
                // or shows as an image when its path ends in an image extension.
                if (contentKind != TvContentKind.LIVE && selectedChannel == null && previewUrl.startsWith("http")) {
                    if (isImageUrl(previewUrl)) {
                        AsyncImage(
                            previewUrl, contentDescription = null,
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // The factory binds the shared player once; update binds it again if a
                        // different player instance is passed.
                        AndroidView(
                            factory = { context -> PlayerView(context).also { it.player = player } },
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                            update = { view -> view.player = player },
                        )
                    }
                    Text("Izaberite film ili seriju za pregled. OK na istom pokreće.", color = Muted, fontSize = 15.sp)
                } else {
                    when {
                        // Movie and series selections show details instead of a preview player.
                        contentKind != TvContentKind.LIVE ->
                            ItemInfoPanel(
                                selectedChannel, itemInfo,
                                if (contentKind == TvContentKind.SERIES && openSeries == null)
                                    "Izaberite seriju za pregled.\nOK na istoj seriji otvara epizode."
                                else "Izaberite za pregled.\nOK na istom pokreće reprodukciju.",
                                Modifier.weight(1f).fillMaxWidth(),
                                !posters,
                            )

                        // A live selection plays in the small player; a click opens it full
                        // screen.
                        selectedChannel != null ->
                            TvPlayer(
                                selectedChannel, playlist, player, api, token,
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

                        // With no selection, the account's idle URL shows as an image or plays as
                        // video; anything else shows the hint box.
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
    // An expiry date already in the past is shown as "istekla" with the date.
    return if (expiresAt < System.currentTimeMillis()) "istekla $date" else "ističe $date"
}

/** True when the URL's path ends in a picture extension (query and fragment ignored). */
internal fun isImageUrl(url: String): Boolean {
    // Drops the fragment and then the query before the check, so "poster.JPG?w=2" counts as an
    // image.
    val path = url.substringBefore('#').substringBefore('?').lowercase()
    return listOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp").any { path.endsWith(it) }
}

/**
 * Loads the episodes of a series into the channel list. It does nothing without an open list and a
 * token, and it runs on the caller's scope.
 */
internal fun openSeries(
    scope: CoroutineScope,
    selectedPlaylist: MutableState<TvPlaylist?>,
    token: MutableState<String?>,
    api: NorApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    seriesParent: MutableState<TvChannel?>,
    selectedGroup: MutableState<String>,
    searchQuery: MutableState<String>,
    channels: MutableState<List<TvChannel>>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    context: Context,
    playlists: MutableState<List<TvPlaylist>>,
    playing: MutableState<TvChannel?>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    pairingActive: MutableState<Pairing?>,
    channel: TvChannel
) {
    val playlist = selectedPlaylist.value ?: return
    val activeToken = token.value ?: return
    scope.launch {
        loading.value = true
        error.value = ""
        try {
            val episodes = api.loadEpisodes(playlist, channel, activeToken)
            // An empty answer leaves the current list as it is and shows a message.
            if (episodes.isEmpty()) error.value = "Provajder nije vratio epizode za ovu seriju."
            else {
                // On success the parent series is recorded and the group and search are reset, so
                // every episode shows.
                seriesParent.value = channel
                selectedGroup.value = "Sve"
                searchQuery.value = ""
                channels.value = episodes
            }
        } catch (exc: Exception) {
            error.value = exc.message ?: "Epizode nisu mogle da se učitaju."
            // Access errors also go through handleAccessFailure, which can end the session or mark
            // access as expired.
            if (exc is ApiFailure) {
                handleAccessFailure(accessNotice, accessExpired, context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, api, installationId, loading, error, pairingActive, exc)
            }
        } finally {
            // loading is cleared on every outcome, cancellation included.
            loading.value = false
        }
    }
}

/**
 * Asks the provider for the archive URL of a programme on the current channel. Setting archiveUrl
 * changes the root's streamUrl, which switches the player to the recording.
 */
internal fun playArchive(
    currentPlayingChannel: TvChannel?,
    scope: CoroutineScope,
    selectedPlaylist: MutableState<TvPlaylist?>,
    token: MutableState<String?>,
    api: NorApi,
    archiveUrl: MutableState<String?>,
    archiveProgram: MutableState<TvProgram?>,
    error: MutableState<String>,
    program: TvProgram
) {
    // Does nothing without an open list, a current channel and a token.
    val playlist = selectedPlaylist.value ?: return
    val channel = currentPlayingChannel ?: return
    val activeToken = token.value ?: return
    scope.launch {
        try {
            archiveUrl.value = api.timeshiftUrl(playlist, channel, program, activeToken)
            archiveProgram.value = program
        } catch (exc: Exception) {
            // On failure the live stream keeps playing and only the error text changes.
            error.value = exc.message ?: "Snimak nije dostupan."
        }
    }
}

/**
 * Refreshes the category settings and then the list index. The two are independent: a later
 * playlist failure leaves the new settings in place.
 */
internal fun refreshCategoryPrefs(
    scope: CoroutineScope,
    token: MutableState<String?>,
    api: NorApi,
    context: Context,
    categoryPrefs: MutableState<CategoryPrefs>,
    playlists: MutableState<List<TvPlaylist>>
) {
    val activeToken = token.value ?: return
    scope.launch {
        try {
            val prefsJson = api.categoryPrefsJson(activeToken)
            // Applied in memory before saving, so the screen updates even if saving fails
            // afterwards.
            categoryPrefs.value = CategoryPrefs.fromJson(prefsJson)
            CategoryPrefs.save(context, prefsJson)
            val freshPlaylists = api.playlists(activeToken)
            // An empty answer, or one equal to the current list, changes nothing, and the index
            // file is rewritten only when the lists change.
            if (freshPlaylists.isNotEmpty() && freshPlaylists != playlists.value) {
                playlists.value = freshPlaylists
                PlaylistCache.writePlaylistIndex(context, freshPlaylists)
            }
        } catch (_: Exception) {
            // Greške se tiho ignorišu; ostaju poslednje poznate vrednosti.
        }
    }
}

// Refreshes the channel, movie or series list of a playlist, updates the guide and the expiry
// notice, and caches the result.
internal suspend fun refreshContent(
    api: NorApi,
    context: Context,
    shownLineNotice: MutableSet<String>,
    resultCache: HashMap<String, CachedPlaylistResult>,
    loading: MutableState<Boolean>,
    channels: MutableState<List<TvChannel>>,
    loadingChannels: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    epg: MutableState<EpgGuide?>,
    scope: CoroutineScope,
    playlists: MutableState<List<TvPlaylist>>,
    listEpgUrls: MutableState<List<String>>,
    token: MutableState<String?>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    selectedIsXtream: MutableState<Boolean>,
    customEpg: MutableState<String>,
    epgStatus: MutableState<String>,
    contentKind: MutableState<TvContentKind>,
    accessNotice: MutableState<String?>,
    accessExpired: MutableState<Boolean>,
    selectedChannel: MutableState<TvChannel?>,
    playerChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    pairing: MutableState<Pairing?>,
    providerExpiry: MutableState<Map<String, Long?>>,
    inAppNotice: MutableState<NoticeData?>,
    providerLinks: MutableState<List<ProviderLink>>,
    refreshedAt: MutableState<Long?>,
    pendingPlayUrl: MutableState<String?>,
    kindPrefs: KindPrefs,
    parentalUnlocked: MutableState<Boolean>,
    playlist: TvPlaylist,
    kind: TvContentKind,
    authToken: String,
) {
    // loading always goes up; loadingChannels goes up only while no items are shown, so an
    // existing list stays on screen during the refresh.
    loading.value = true
    loadingChannels.value = channels.value.isEmpty()
    errorMessage.value = ""

    try {
        // Each kind has its own loader; the when covers every kind.
        val fetchedItems = when (kind) {
            TvContentKind.LIVE -> api.loadChannels(playlist, authToken)
            TvContentKind.MOVIES -> api.loadMovies(playlist, authToken)
            TvContentKind.SERIES -> api.loadSeries(playlist, authToken)
        }
        if (kind == TvContentKind.LIVE) {
            // Saves the list's own EPG address for later guide loads.
            PlaylistCache.setListEpgUrl(context, playlist.id, api.listEpgUrl(playlist.id))
            // The guide is loaded only when none is present, so a refresh keeps the guide already
            // loaded.
            if (epg.value == null) {
                loadGuide(
                    scope, playlists, listEpgUrls, api, context, resultCache, token, selectedPlaylist,
                    selectedIsXtream, customEpg, epg, epgStatus, channels, contentKind, accessNotice,
                    accessExpired, selectedChannel, playerChannel, playerOverlayOpen, installationId, loadingChannels,
                    errorMessage, pairing, playlist,
                )
            }
            val isXtream = api.isXtream(playlist, authToken)
            // The Xtream flag is applied only if the same list is still selected when the answer
            // arrives.
            if (selectedPlaylist.value?.id == playlist.id) selectedIsXtream.value = isXtream
            // An expiry that cannot be read counts as unknown (null) instead of failing the refresh.
            val expiry = try {
                api.providerExpiry(playlist, authToken)
            } catch (e: Exception) {
                null
            }
            providerExpiry.value = providerExpiry.value + (playlist.id to expiry)
            // For example, an expiry 20 h ahead leaves 72,000,000 ms, which is inside 1 to
            // 93,600,000 (26 h). The notice then shows if no other notice is up.
            val noticeLeft = (expiry ?: 0L) - System.currentTimeMillis()
            if (
                expiry != null && expiry > 0L && noticeLeft in 1..(3_600_000L * 26) &&
                inAppNotice.value == null &&
                shownLineNotice.add(playlist.id)
            ) {
                inAppNotice.value = lineNotice(token, api, providerLinks, playlist, expiry)
            }
        }

        val fetchedAt = System.currentTimeMillis()
        // The result is saved to disk, then to the in-memory cache under "id:KIND", and only then
        // shown.
        PlaylistCache.write(context, playlist.id, kind, fetchedItems, fetchedAt)

        resultCache["${playlist.id}:$kind"] = CachedPlaylistResult(fetchedItems, fetchedAt)
        channels.value = fetchedItems
        refreshedAt.value = fetchedAt
        // A one-shot resume. If the channel is present and allowed, it opens full screen and as
        // the preview; the URL is cleared either way.
        pendingPlayUrl.value?.let { url ->
            fetchedItems.firstOrNull { it.url == url && isUnlockedOrAllowed(kindPrefs, parentalUnlocked, it) }?.let {
                playerChannel.value = it
                selectedChannel.value = it
            }
            pendingPlayUrl.value = null
        }
    } catch (error: Exception) {
        val friendly = error.message
        // When items are already shown, the message says the saved list is kept; otherwise it is
        // the error text or a default.
        errorMessage.value = if (channels.value.isNotEmpty()) {
            "Osvježavanje nije uspjelo; prikazuje se sačuvana lista. ${friendly.orEmpty()}"
        } else {
            friendly ?: "Sadržaj nije mogao da se učita."
        }
        // Access errors also go through handleAccessFailure, which may end the session or mark
        // access as expired.
        if (error is ApiFailure) {
            handleAccessFailure(
                accessNotice, accessExpired, context, scope, token, playlists, channels,
                selectedPlaylist, selectedChannel, playerChannel, playerOverlayOpen, api, installationId, loadingChannels,
                errorMessage, pairing, error,
            )
        }
    } finally {
        // Both loading flags drop on every outcome.
        loading.value = false
        loadingChannels.value = false
    }
}

/**
 * Fetches the account's lists and saves them as the cached index. Unlike refreshCategoryPrefs, it
 * replaces the lists even when the answer is empty.
 */
internal fun refreshPlaylistNames(
    scope: CoroutineScope,
    api: NorApi,
    context: Context,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    token: androidx.compose.runtime.MutableState<String?>,
    playlists: androidx.compose.runtime.MutableState<List<TvPlaylist>>,
    accessNotice: androidx.compose.runtime.MutableState<String?>,
    accessExpired: androidx.compose.runtime.MutableState<Boolean>,
    channels: androidx.compose.runtime.MutableState<List<TvChannel>>,
    selectedPlaylist: androidx.compose.runtime.MutableState<TvPlaylist?>,
    playingChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    previewChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    playerOverlayOpen: androidx.compose.runtime.MutableState<Boolean>,
    installationId: String,
    pairing: androidx.compose.runtime.MutableState<Pairing?>
) {
    scope.launch {
        loading.value = true
        error.value = ""
        try {
            // Without a token nothing is fetched, but loading still rises and falls.
            token.value?.let { active ->
                playlists.value = api.playlists(active)
                // Saves the value just assigned, so the index on disk matches the screen.
                PlaylistCache.writePlaylistIndex(context, playlists.value)
            }
        } catch (failure: Exception) {
            error.value = failure.message ?: "Liste nisu mogle da se osvježe."
            if (failure is ApiFailure) {
                handleAccessFailure(
                    accessNotice,
                    accessExpired,
                    context,
                    scope,
                    token,
                    playlists,
                    channels,
                    selectedPlaylist,
                    playingChannel,
                    previewChannel,
                    playerOverlayOpen,
                    api,
                    installationId,
                    loading,
                    error,
                    pairing,
                    failure
                )
            }
        } finally {
            loading.value = false
        }
    }
}

/**
 * Clears the list cache, the in-memory lists, the category settings and Coil's caches, then
 * restarts into a new task. Each clearing step is wrapped on its own, so a failing step does not
 * stop the rest.
 */
internal fun resetApp(scope: CoroutineScope, memoryLists: HashMap<String, CachedPlaylistResult>, context: Context) {
    scope.launch {
        runCatching { PlaylistCache.clear(context) }
        memoryLists.clear()
        // Saves an empty JSON object as the category settings.
        runCatching { CategoryPrefs.save(context, com.google.gson.JsonObject()) }

        // Clears Coil's image caches (memory and disk).
        runCatching {
            val loader = coil.Coil.imageLoader(context)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }

        // Restart app
        val activity = context as? android.app.Activity
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Without an activity context or a launch intent, the caches are cleared but the app keeps
        // running.
        if (activity != null && intent != null) {
            // The restart intent clears the task, and ending the process afterwards starts the app
            // again with fresh shared objects.
            activity.startActivity(android.content.Intent.makeRestartActivityTask(intent.component))
            activity.finish()
            Runtime.getRuntime().exit(0)
        }
    }
}

/**
 * The manual retry: it resets the retry budget and the error display, then restarts playback.
 */
internal fun retryPlayback(
    autoRetryCount: IntArray,
    playbackUi: PlaybackUi,
    liveNow: State<Boolean>,
    player: ExoPlayer
) {
    autoRetryCount[0] = 0
    playbackUi.failed = false
    playbackUi.status = ""
    // A live stream rejoins at its live edge (the default position); an ended programme or video
    // restarts from the beginning.
    if (liveNow.value) {
        player.seekToDefaultPosition()
    } else if (player.playbackState == Player.STATE_ENDED) {
        player.seekTo(0)
    }
    // After an error ExoPlayer sits idle, and prepare() is what loads the media again.
    player.prepare()
    player.playWhenReady = true
}

/**
 * Requests a new pairing code. A new value restarts the root's polling effect; on failure the old
 * value stays and the error is shown.
 */
internal fun startPairing(
    scope: CoroutineScope,
    api: NorApi,
    installationId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    pairing: androidx.compose.runtime.MutableState<Pairing?>
) {
    scope.launch {
        loading.value = true
        error.value = ""
        try {
            pairing.value = api.createPairing(installationId)
        } catch (failure: Exception) {
            error.value = failure.message ?: "Kod za povezivanje nije mogao da se preuzme."
        } finally {
            loading.value = false
        }
    }
}

/**
 * Moves the selection by delta through the visible channels, wrapping at both ends.
 */
internal fun stepChannel(
    current: TvChannel?,
    channels: List<TvChannel>,
    favorites: FavoritesState,
    selectedGroup: androidx.compose.runtime.MutableState<String>,
    archiveOnly: androidx.compose.runtime.MutableState<Boolean>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    previewChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    playingChannel: androidx.compose.runtime.MutableState<TvChannel?>,
    delta: Int
) {
    // The same filters as the list screen; if they leave nothing, it steps through all channels
    // instead.
    val visible = liveVisible(channels, favorites, selectedGroup, archiveOnly, searchQuery).ifEmpty { channels }
    if (visible.isEmpty()) return
    val index = visible.indexOfFirst { it.url == current?.url }
    // mod keeps the result in range. With 10 channels, index 0 and delta -1 give 9, and a channel
    // that is not in the list (index -1) with delta +1 gives 0.
    val next = (index + delta).mod(visible.size)
    val target = visible[next]
    previewChannel.value = target
    // Playback follows the new channel only while something is already playing; it is never
    // started here.
    if (playingChannel.value != null) playingChannel.value = target
}

// Small callbacks and state helpers used by the settings screen.

private fun settingsNoOp() = Unit

/**
 * Reads the current text.
 */
private fun MutableState<String>.toText(): String = value

/**
 * Writes the text.
 */
private fun MutableState<String>.update(value: String) {
    this.value = value
}

/**
 * Passes the current text to block.
 */
private fun MutableState<String>.call(block: (String) -> Unit) {
    block(value)
}

/**
 * Reads the current flag.
 */
private fun MutableState<Boolean>.toBool(): Boolean = value

/**
 * Writes the flag.
 */
private fun MutableState<Boolean>.update(value: Boolean) {
    this.value = value
}

// The first click arms the action; a second click runs it.
private fun MutableState<Boolean>.clickPrimary(action: () -> Unit) {
    // The flag is never reset here, so once armed every later click runs the action directly.
    if (value) {
        action()
    } else {
        value = true
    }
}

/**
 * Calls the callback with the index.
 */
internal fun ((Int) -> Unit).call(index: Int) {
    this(index)
}

/**
 * Passes the negation of currentValue.
 */
internal fun ((Boolean) -> Unit).toggle(currentValue: Boolean) {
    this(!currentValue)
}

/**
 * Passes the negation of currentValue, as toggle does.
 */
private fun ((Boolean) -> Unit).update(currentValue: Boolean) {
    this(!currentValue)
}

// Cycles right -> left -> off -> right.
internal fun ((String) -> Unit).cycleAlignment(current: String) {
    // Any value other than "right" or "left" cycles to "right".
    this(
        when (current) {
            "right" -> "left"
            "left" -> "off"
            else -> "right"
        }
    )
}

/**
 * Flips the shared state first, then saves the new value, so the saved value matches what the rows
 * show.
 */
internal fun toggleShowLogos(context: Context) {
    DisplayPrefs.showLogos.value = !DisplayPrefs.showLogos.value
    PlaylistCache.setShowLogos(context, DisplayPrefs.showLogos.value)
}

/**
 * Opens the programme panel for a channel: it fills the title and hint at once and shows an empty
 * panel, and a coroutine then loads the programme items.
 */
internal fun openProgramme(
    channel: TvChannel,
    scope: CoroutineScope,
    osdText: MutableState<String>,
    osdTime: MutableState<Long>,
    programmeMode: MutableState<Boolean>,
    panelTitle: MutableState<String>,
    panelHint: MutableState<String>,
    panel: MutableState<List<PanelItem>>,
    panelKind: MutableState<String?>,
    api: NorApi,
    playlist: TvPlaylist,
    token: String,
    guide: EpgGuide?,
    onPlayLive: () -> Unit,
    onPlayArchive: (TvProgram) -> Unit,
    selectedPanel: MutableState<Int>
) {
    // Only live channels have a programme; others get an on-screen message and the panel stays
    // closed.
    if (!channel.isLive) { showOsd(osdText, osdTime, "Program je dostupan za kanale uživo."); return }
    programmeMode.value = true
    panelTitle.value = channel.name + if (channel.hasArchive) " — program i arhiva" else " — program"
    panelHint.value = if (channel.hasArchive) "⏪ = snimak dostupan. OK pušta emisiju." else "Ovaj kanal nema arhivu kod provajdera."
    panel.value = emptyList()
    panelKind.value = "programme"
    scope.launch {
        // The suspend overload fills the panel and wires OK to live playback or to an archive
        // programme.
        openProgramme(
            channel, api, playlist, token, guide, panelHint, panelKind, onPlayLive, onPlayArchive,
            osdText, osdTime, panel, selectedPanel
        )
    }
}

/**
 * Builds the picture, subtitle and audio panel. The track rows come first from trackItems, and the
 * picture header, the resize item and the diagnostics item are then placed above them.
 */
internal fun openTracks(player: ExoPlayer, panelTitle: MutableState<String>, panelHint: MutableState<String>,
                       panelKind: MutableState<String?>, osdText: MutableState<String>, osdTime: MutableState<Long>,
                       panel: MutableState<List<PanelItem>>, resizeMode: MutableState<Int>, resizeView: MutableState<PlayerView?>,
                       channel: TvChannel, context: Context, programmeMode: MutableState<Boolean>,
                       selectedPanel: MutableState<Int>) {
    // Choosing a track closes the panel and shows any non-blank message from the choice.
    panelTitle.value = "Titlovi i audio"; panelHint.value = "OK bira, Nazad zatvara."; panel.value = trackItems(player) { message ->
        panelKind.value = null
        if (message.isNotBlank()) showOsd(osdText, osdTime, message)
    }
    // resizeMode.value indexes these three labels, so it must stay within 0 to 2.
    val resize = listOf("automatski", "razvuci", "uvećaj")
    panel.value = listOf(
        PanelItem("Slika", false, true),
        PanelItem("▣  Format slike: ${resize[resizeMode.value]}", action = {
            cycleResize(resizeMode, resizeView, osdText, osdTime); panelKind.value = null
        }),
        PanelItem("ℹ  Dijagnostika (zašto kanal ne radi)", action = {
            openDiagnostics(channel, context, player, panelTitle, panelHint, panel, programmeMode, selectedPanel, panelKind)
        })
    ) + panel.value
    programmeMode.value = false
    panelHint.value = when {
        !hasTrackChoices(player) -> "Ovaj video nema titlova ni dodatnih audio zapisa. 🟢 ponovo zatvara."
        else -> "OK bira · 🟢 ili Nazad zatvara."
    }
    // Row 0 is the "Slika" header, so focus never lands before row 1.
    selectedPanel.value = panel.value.indexOfFirst { it.action != null && it.checked }.let { if (it < 1) 1 else it }
    panelKind.value = "tracks"
}

/**
 * The timestamp lets the on-screen message tell how long it has been shown.
 */
fun showOsd(osdText: MutableState<String>, osdTime: MutableState<Long>, text: String) {
    osdText.value = text; osdTime.value = System.currentTimeMillis()
}

/**
 * Renders text as a 512×512 QR bitmap; an encoding or bitmap failure returns null rather than
 * throwing.
 */
internal fun createQrBitmap(value: String): Bitmap? {
    val matrix = try {
        MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, 512, 512)
    } catch (_: Exception) {
        return null
    }
    // The size comes from the returned matrix, not the requested 512.
    val size = matrix.width
    val rows = matrix.height
    return try {
        Bitmap.createBitmap(size, rows, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (x in 0 until size) {
                for (y in 0 until rows) {
                    // Set modules are opaque black and the rest opaque white, one setPixel call
                    // per module, which is 262,144 calls for 512×512.
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Short date and time in the device's locale.
 */
internal fun formatUpdatedAt(raw: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(Date(raw))
