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
    val updateFraction = mutableStateOf<Float?>(null)
    val updateMessage = mutableStateOf("")
    val initialized = mutableStateOf(false)

    /** Reads the saved token and any downloaded update; the root starts its work after this. */
    fun initialize() {
        if (initialized.value) return
        token.value = TokenStore.read(repository.context)
        pendingUpdate.value = AppUpdateStore.pending(repository.context)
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
    if (fraction == null && pending == null) return
    Column(modifier.padding(24.dp).width(340.dp).background(PanelRaised, RoundedCornerShape(6.dp)).padding(16.dp)) {
        if (fraction != null) {
            Text("Preuzimam ažuriranje… ${(fraction * 100).toInt()}%", color = Paper, fontSize = 15.sp)
            LinearProgressIndicator(progress = { fraction }, color = Lime, modifier = Modifier.padding(top = 8.dp))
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
    val playlists = remember { mutableStateOf<List<TvPlaylist>>(emptyList()) }
    val channels = remember { mutableStateOf<List<TvChannel>>(emptyList()) }
    val selectedPlaylist = remember { mutableStateOf<TvPlaylist?>(null) }
    val playing = remember { mutableStateOf<TvChannel?>(null) }
    val previewChannel = remember { mutableStateOf<TvChannel?>(null) }
    val playerOverlayOpen = remember { mutableStateOf(false) }
    val refreshNames = RefreshPlaylistNamesAction(scope, api, context, loading, error, token, playlists, accessNotice, accessExpired, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, installationId, pairing)
    val statusCheck: suspend (String) -> Unit = { active ->
        refreshTvStatus(api, active, idleVideoUrl, accessUntil, accessExpired, accessNotice, context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, installationId, loading, error, pairing)
    }

    // Start-up and every change of session: a token means status first, then the lists (the
    // cached index shows at once); none means a new pairing code.
    LaunchedEffect(token.value) {
        val active = token.value
        if (active == null) {
            if (pairing.value == null) startPairing(scope, api, installationId, loading, error, pairing)
        } else {
            PlaylistCache.readPlaylistIndex(context)?.let { playlists.value = it }
            statusCheck(active)
            if (!accessExpired.value && token.value != null) refreshNames()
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

    val active = token.value
    when {
        active == null -> PairingScreen(
            pairing.value, loading.value, accessNotice.value ?: error.value, viewModel.pendingUpdate.value, viewModel.updateMessage.value,
            onInstallUpdate = {}, onRetry = StartPairingAction(scope, api, installationId, loading, error, pairing),
        )
        accessExpired.value -> AccessExpiredScreen(payUrl.value) {
            scope.launch {
                statusCheck(active)
                if (!accessExpired.value && token.value != null) refreshNames()
            }
        }
        else -> HomeScreen(
            playlists = playlists.value,
            loading = loading.value,
            message = error.value,
            refreshHours = PlaylistCache.autoRefreshHours(context),
            update = viewModel.pendingUpdate.value,
            updateMessage = viewModel.updateMessage.value,
            onCheck = refreshNames,
            onPlaylistClick = { selectedPlaylist.value = it },
            onSettings = {},
            onInstallUpdate = {},
            onConnectAnother = {
                expireDeviceSession(context, scope, token, playlists, channels, selectedPlaylist, playing, previewChannel, playerOverlayOpen, api, installationId, loading, error, pairing)
            },
            onExit = { (context as? Activity)?.finish() },
        )
    }
}
