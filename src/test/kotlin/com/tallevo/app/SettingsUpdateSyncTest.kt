/*
 * Tests settings, app updates, background sync and the reset: partly through MainActivity, partly
 * by calling the stores, NorApi, the workers and InstallResultReceiver directly. Each test gets a
 * fresh WorkManager. Update tests replace the driver's backend with a PaidBackend on the same port
 * that serves a release written into releaseDir, and later toggle its paid flag or revoke its
 * tokens to steer outcomes. Scheduled work is run on demand by runScheduled, which rebuilds
 * WorkerParameters from the stored WorkSpec, so each worker result can be asserted directly.
 * tearDown closes the driver, stops any replacement backend and clears
 * AppUpdateStore.installFailure, because the store keeps that value between tests.
 */
package com.tallevo.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.Permission
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/** Jobs 12-14: settings, the app update and the background sync, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsUpdateSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: AppDriver? = null
    /**
     * Kept apart from app.backend because releaseBackend replaces that server, and the replacement
     * has to be stopped separately in tearDown.
     */
    private var backend: AppDriver.PaidBackend? = null
    /**
     * Every placeRelease call writes into this one directory, so a later call overwrites
     * release.json and the running backend serves the new release.
     */
    private val releaseDir: Path = Files.createTempDirectory("t4-data")
    /**
     * This is a getter, so it returns the application of the test that is currently running.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    // WorkManager keeps one instance per process; each test gets its own, on its own application.
    @Before fun freshWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))

    @After fun tearDown() {
        app?.close()
        backend?.stop()
        // installFailure lives in AppUpdateStore, outside any one test, so it is reset to keep the
        // next test from starting with a stale failure.
        AppUpdateStore.installFailure.value = null
    }

    private fun click(text: String) {
        // Settings rows can lie below the fold, so the click scrolls first; performScrollTo throws
        // when the node has no scrollable parent, which runCatching ignores.
        compose.onAllNodesWithText(text, substring = true)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Looks up unique work by name, including finished and cancelled entries; the Future is read
     * with get, which blocks.
     */
    private fun works(name: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /**
     * single throws when the name has no work or more than one, which also checks that scheduling
     * replaced the work rather than adding to it.
     */
    private fun work(name: String): WorkInfo = works(name).single()

    /** Left edge of the text itself (not of the row that merges it). */
    private fun leftOf(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot.left

    /** Left edge of the clock (HH:mm), or null when none shows. */
    private fun clockLeft(): Float? = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .firstOrNull { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("^\\d\\d:\\d\\d$").matches(it.text) } }
        ?.boundsInRoot?.left

    /**
     * PlaylistCache.read is suspending; null means nothing is cached for that list and content
     * kind.
     */
    private fun cached(id: String, kind: TvContentKind) = runBlocking { PlaylistCache.read(context, id, kind) }

    /** An Xtream line valid for a year, so no expiry notice covers the screens. */
    private fun yearList(app: AppDriver) =
        arrayOf("name" to "Moj Xtream", "xtream_host" to app.provider.baseUrl(), "xtream_user" to "godisnji", "xtream_pass" to "dugo-traje")

    /**
     * The release is placed as an APK file plus a release.json that names it, both under
     * releases/.
     */
    private fun placeRelease(versionCode: Int, versionName: String, apk: ByteArray) {
        val releases = Files.createDirectories(releaseDir.resolve("releases"))
        Files.write(releases.resolve("tallevo-$versionName.apk"), apk)
        Files.writeString(releases.resolve("release.json"), """{"versionCode":$versionCode,"versionName":"$versionName","apk":"tallevo-$versionName.apk"}""")
    }

    /** In place of the app's backend stand-in, one on the same port that serves releaseDir (and so its release). */
    private fun releaseBackend(app: AppDriver, paid: Boolean): AppDriver.PaidBackend {
        // The new server binds BACKEND_PORT, the port the app was built against, so the old one
        // must free it first.
        app.backend.stop()
        return AppDriver.PaidBackend(AppDriver.BACKEND_PORT, releaseDir, app.provider.baseUrl(), paid).apply { start() }.also { backend = it }
    }

    /** The phone side, on the pairing page of that backend stand-in. */
    private fun saveOnPhone(backend: AppDriver.PaidBackend, vararg fields: Pair<String, String>) {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        // lastPairUrl is the page of the newest pairing, and it is null until a pairing exists;
        // check fails the test on any non-2xx reply.
        OkHttpClient().newCall(Request.Builder().url(backend.lastPairUrl()!!).post(form).build()).execute().use { check(it.isSuccessful) }
    }

    /** Runs a scheduled work the way WorkManager's WorkerWrapper does: its stored spec, the configured factory, startWork(). */
    private fun runScheduled(name: String): ListenableWorker.Result {
        // Uses the WorkManagerImpl installed by freshWorkManager for this test.
        val wm = WorkManagerImpl.getInstance(context)
        val id = work(name).id
        // The WorkSpec is read on a separate thread and awaited, rather than queried from the test
        // thread.
        val spec = Executors.newSingleThreadExecutor().submit(Callable { wm.workDatabase.workSpecDao().getWorkSpec(id.toString())!! }).get()
        val params = WorkerParameters(
            id, spec.input, listOf(spec.workerClassName), WorkerParameters.RuntimeExtras(), spec.runAttemptCount, spec.generation,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        // createWorkerWithDefaultFallback builds the class by name when the factory returns null;
        // get blocks until startWork's future completes.
        return wm.configuration.workerFactory.createWorkerWithDefaultFallback(context, spec.workerClassName, params)!!.startWork().get()
    }

    // Job 12
    @Test fun settingsAreStoredAndActAtTheNextStart() {
        val app = AppDriver(compose, paid = true, shots = "settings").launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*yearList(app))
        app.waitFor("Moj Xtream")
        click("Moj Xtream")
        app.waitFor("Kino Klub")
        // The name's left edge with logos shown, compared after logos are turned off.
        val withLogos = leftOf("Kino Klub")
        click("Info 24 HD")
        app.shot("preview")
        click("Podešav.")
        // One of one source: only the list's own guide so far.
        app.waitFor("emisija iz 1/1 izvora")

        click("12 sati")
        app.waitFor("približno svakih 12 sati")
        assertEquals(12, PlaylistCache.autoRefreshHours(context))
        // The periodic work takes the new interval: 12 × 3,600,000 = 43,200,000 ms.
        assertEquals(12 * 3_600_000L, work("nor_playlist_sync").periodicityInfo?.repeatIntervalMillis)

        click("Zadnji kanal: uključeno")
        app.waitFor("Zadnji kanal: isključeno")
        assertFalse(PlaylistCache.resumeLastChannel(context))
        // Switching it back on means the next start resumes the last channel, which is checked
        // after the relaunch.
        click("Zadnji kanal: isključeno")
        click("Osvježi liste: uključeno")
        app.waitFor("Osvježi liste: isključeno")
        assertFalse(PlaylistCache.refreshOnStart(context))
        assertTrue(PlaylistCache.resumeLastChannel(context))

        // The clock starts on the right; its left edge must shrink once it moves left.
        val clockRight = clockLeft()!!
        click("Sat na ekranu: gore desno")
        app.waitFor("Sat na ekranu: gore lijevo")
        assertEquals("left", PlaylistCache.clockPosition(context))
        assertTrue(clockLeft()!! < clockRight)

        click("Logotipi kanala: prikazani")
        app.waitFor("Logotipi kanala: isključeni")
        assertFalse(PlaylistCache.showLogos(context))

        // A custom guide joins the list's own: two sources now.
        val epg = app.provider.baseUrl() + "/epg.xml"
        // The custom EPG field is the only text input on the settings screen.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(epg)
        click("Sačuvaj EPG")
        app.waitFor("emisija iz 2/2 izvora")
        compose.onAllNodesWithText("emisija iz 2/2 izvora", substring = true)[0].performScrollTo()
        app.shot("epg-status")
        assertEquals(epg, PlaylistCache.customEpg(context))

        click("Provjeri ažuriranje")
        // The default backend offers nothing newer than the installed 1.9.2.
        app.waitFor("Imate najnoviju verziju 1.9.2.")

        click("Nazad")
        app.waitFor("Kino Klub")
        // With logos off, the channel name starts further left than before.
        assertTrue(leftOf("Kino Klub") < withLogos)

        // The next start opens the last list and plays its last channel.
        app.scenario.close()
        // The relaunch goes straight to the last list and plays the channel chosen earlier,
        // skipping the list picker.
        app.launch().waitFor("Info 24 HD")
        assertFalse(shown("Moje liste"))
        app.shot("resumed")
        app.key(android.view.KeyEvent.KEYCODE_BACK, "back")
        click("Podešav.")
        app.waitFor("Zatvara NOR IPTV")
        click("Izađi")
        var finishing = false
        // onActivity throws once the activity is destroyed, so either outcome is accepted: still
        // finishing, or already destroyed.
        runCatching { app.scenario.onActivity { finishing = it.isFinishing } }
        assertTrue(finishing || app.scenario.state == Lifecycle.State.DESTROYED)
    }

    // Job 13
    @Test fun updateIsDownloadedOfferedAndInstalled() {
        val app = AppDriver(compose, shots = "update").also { app = it }
        // A 3 MB body with a varied pattern, so the byte-for-byte comparison below would catch
        // truncation or reordering.
        val apk = ByteArray(3_000_000) { (it % 251).toByte() }
        placeRelease(31, "1.9.3", apk)
        // Unpaid, so the app stays on the pairing screen, where the update is offered.
        val backend = releaseBackend(app, paid = false)
        // Unpaid start: the check at start finds 1.9.3, downloads it and offers it on the pairing screen.
        app.launch()
        app.waitFor("Preuzimam verziju 1.9.3")
        app.waitFor("Nova verzija 1.9.3 je preuzeta.")
        app.waitFor("Instaliraj ažuriranje")
        val pending = AppUpdateStore.pending(context)!!
        assertEquals(31, pending.versionCode)
        // The stored file must equal the served APK byte for byte.
        assertTrue(apk.contentEquals(pending.apkFile.readBytes()))
        // Without the install permission, the system page that grants it opens first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click("Instaliraj ažuriranje")
        // The APK goes into a PackageInstaller session. Robolectric's installer answers the commit at once
        // with a status intent that carries no status, which InstallResultReceiver takes as a failure.
        app.waitFor("Instalacija nije uspjela.")
        // One PackageInstaller session was opened, even though the install then fails.
        assertEquals(1, context.packageManager.packageInstaller.mySessions.size)
        assertEquals("Instalacija nije uspjela.", ShadowToast.getTextOfLatestToast())
        // Paid, the home and settings screens offer it too; a check from settings fetches a newer one.
        backend.paid = true
        saveOnPhone(backend, *yearList(app))
        app.waitFor("Moj Xtream")
        app.waitFor("Verzija 1.9.3 je preuzeta i spremna.")
        click("Podešavanja")
        app.waitFor("Verzija 1.9.3 je spremna.")
        // Overwrites release.json in the same directory, so the check from settings finds 1.9.4
        // (code 32).
        placeRelease(32, "1.9.4", apk)
        click("Provjeri ažuriranje")
        app.waitFor("Verzija 1.9.4 je spremna.")
        assertEquals(32, AppUpdateStore.pending(context)!!.versionCode)
        // ...and, the permission now given, goes on to a second install session.
        compose.waitUntil(10_000) { context.packageManager.packageInstaller.mySessions.size == 2 }
    }

    // Job 14
    @Test fun backgroundSyncRefreshesEveryListIntoTheCache() {
        // A validated network meets the work's constraint, so WorkManager runs it as soon as it is due.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Without INTERNET and VALIDATED on the active network, the sync's network constraint
        // would hold the work back.
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        val app = AppDriver(compose, paid = true, shots = "sync").launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*yearList(app))
        app.waitFor("Moj Xtream")
        // A second pairing adds a second list to the same account, so the sync has two lists to
        // refresh.
        click("Poveži drugi nalog")
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.waitFor("2 liste")
        val lists = runBlocking { NorApi(app.backend.baseUrl()).playlists(TokenStore.read(context)!!) }
        // Nothing is cached before the sync, so a later non-null entry can only have come from the
        // worker.
        lists.forEach { assertNull(cached(it.id, TvContentKind.LIVE)) }
        click("Podešavanja")
        // Picking an interval schedules the periodic sync, which is due at once.
        click("6 sati")
        app.waitFor("približno svakih 6 sati")
        // WorkManager starts workers on the main looper, which the test thread turns.
        compose.waitUntil(20_000) {
            // Each poll runs the pending main-looper tasks, which is where the worker gets
            // started.
            shadowOf(Looper.getMainLooper()).idle()
            lists.all { cached(it.id, TvContentKind.LIVE) != null }
        }
        // For the xtream-kind list the sync also fills the movies cache, not only live channels.
        assertTrue(cached(lists.single { it.kind == "xtream" }.id, TvContentKind.MOVIES)!!.items.isNotEmpty())
        app.shot("synced")
    }

    @Test fun workerOutcomesAndSchedule() {
        // Never launched: this test drives the API, the stores and the workers directly.
        val app = AppDriver(compose, paid = true).also { app = it }
        val apk = ByteArray(200_000) { it.toByte() }
        placeRelease(31, "1.9.3", apk)
        val backend = releaseBackend(app, paid = true)
        val api = NorApi(backend.baseUrl())
        val pairing = runBlocking { api.createPairing("t4-sync") }
        saveOnPhone(backend, *yearList(app))
        // Workers read the token from TokenStore, so it is stored the same way the app would store
        // it.
        TokenStore.save(context, runBlocking { api.pollPairing(pairing) }!!)
        val list = runBlocking { api.playlists(TokenStore.read(context)!!) }.single()

        // Manual refresh: only the daily update check, which pre-downloads the announced release.
        BackgroundSyncScheduler.schedule(context)
        // Under manual refresh, schedule enqueues no list sync at all.
        assertTrue(works("nor_playlist_sync").isEmpty())
        assertEquals(ListenableWorker.Result.success(), runScheduled("nor_update_check"))
        assertTrue(apk.contentEquals(AppUpdateStore.pending(context)!!.apkFile.readBytes()))
        // The update check leaves the list cache untouched.
        assertNull(cached(list.id, TvContentKind.LIVE))

        // 24 h: the list sync joins it, and refreshes the list into the cache.
        PlaylistCache.setAutoRefreshHours(context, 24)
        BackgroundSyncScheduler.schedule(context)
        // 24 × 3,600,000 = 86,400,000 ms.
        assertEquals(24 * 3_600_000L, work("nor_playlist_sync").periodicityInfo?.repeatIntervalMillis)
        assertEquals(ListenableWorker.Result.success(), runScheduled("nor_playlist_sync"))
        assertNotNull(cached(list.id, TvContentKind.LIVE))

        // 402 skips and succeeds, keeping token and cache; another failure (provider down) retries.
        backend.paid = false
        // While unpaid, the backend answers 402; the worker skips the refresh and still reports
        // success.
        assertEquals(ListenableWorker.Result.success(), runScheduled("nor_playlist_sync"))
        backend.paid = true
        app.provider.stop()
        // A stopped provider is a different failure, so the worker asks to retry, and the token
        // and cache survive.
        assertEquals(ListenableWorker.Result.retry(), runScheduled("nor_playlist_sync"))
        assertNotNull(TokenStore.read(context))
        assertNotNull(cached(list.id, TvContentKind.LIVE))

        // 401 wipes token and cache and fails.
        backend.revokeTokens()
        // Revoked tokens give 401, and the worker drops the token and the cached list before
        // failing.
        assertEquals(ListenableWorker.Result.failure(), runScheduled("nor_playlist_sync"))
        assertNull(TokenStore.read(context))
        assertNull(cached(list.id, TvContentKind.LIVE))

        // Back to manual: the list sync is cancelled.
        PlaylistCache.setAutoRefreshHours(context, 0)
        BackgroundSyncScheduler.schedule(context)
        // The work is cancelled rather than removed, so work still finds exactly one entry.
        assertEquals(WorkInfo.State.CANCELLED, work("nor_playlist_sync").state)
    }

    @Test fun resetAsksTwiceClearsCachesAndKeepsThePairing() {
        val app = AppDriver(compose, paid = true, shots = "reset").launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*yearList(app))
        app.waitFor("Moj Xtream")
        val token = TokenStore.read(context)
        click("Podešavanja")
        click("Resetuj aplikaciju")
        app.waitFor("Da, resetuj sada")
        // An index exists before the reset, so its absence afterwards shows the reset cleared it.
        assertNotNull(runBlocking { PlaylistCache.readPlaylistIndex(context) })
        // The reset ends the process after starting the app again. Here that exit is refused, as a
        // cancellation, so the reset's coroutine ends quietly instead of the test JVM.
        var exited = false
        // System.exit calls checkExit; every other permission check passes, so only the exit is
        // blocked.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) = Unit
            override fun checkExit(status: Int) { exited = true; throw CancellationException("exit($status)") }
        })
        try {
            click("Da, resetuj sada")
            compose.waitUntil(10_000) { exited }
        } finally {
            // Restored in finally, so the JVM can exit normally even if the wait times out.
            System.setSecurityManager(null)
        }
        assertNull(runBlocking { PlaylistCache.readPlaylistIndex(context) })
        val restart = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // The restart intent clears the task, so the old screens do not come back.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The pairing token survives the reset unchanged.
        assertEquals(token, TokenStore.read(context))
        app.scenario.close()
        app.launch().waitFor("Moj Xtream")
        // After the relaunch the app goes straight to the list, with no new pairing code.
        assertFalse(shown("Kod važi 15 minuta"))
    }

    @Test fun updateManifestAndDownloadChecks() {
        var status = 200
        var body = ByteArray(0)
        var declared: Long? = null
        // Port 0 picks a free port; the handler reads status, body and declared on every request,
        // so the test changes the reply between calls.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(status, declared ?: body.size.toLong().takeIf { it > 0 } ?: -1)
                // The write can fail when the client has already dropped the connection, for
                // example after refusing the declared size.
                runCatching { exchange.responseBody.use { it.write(body) } }
                exchange.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        val api = NorApi(base)
        // Returns the release's toString, null when there is no release, or the exception's
        // message.
        fun manifest(json: String): String? = runCatching { body = json.toByteArray(); runBlocking { api.latestAppRelease() } }
            .fold({ it?.toString() }, { it.message })
        // Returns the downloaded file's length, or the exception's message.
        fun download(url: String): String? = runCatching { runBlocking { api.downloadAppRelease(TvAppRelease(31, "1.9.3", url), context) } }
            .fold({ it.length().toString() }, { it.message })
        try {
            status = 404
            // A 404 means there is no release, not an error.
            assertNull(manifest("{}"))
            status = 200
            assertEquals("Server je vratio neispravne podatke o ažuriranju.", manifest("{"))
            assertEquals("Podacima o ažuriranju nedostaje ispravan broj verzije.", manifest("""{"versionCode":0,"versionName":"1.9.3","apkPath":"/static/a.apk"}"""))
            assertEquals("Naziv verzije u podacima o ažuriranju nije ispravan.", manifest("""{"versionCode":31,"versionName":" ","apkPath":"/static/a.apk"}"""))
            assertEquals("Putanja APK datoteke u podacima o ažuriranju nije ispravna.", manifest("""{"versionCode":31,"versionName":"1.9.3","apkPath":"http://other.example/static/a.apk"}"""))
            // A path that climbs out of /static/ with ".." is rejected just like a foreign host.
            assertEquals("Putanja APK datoteke u podacima o ažuriranju nije ispravna.", manifest("""{"versionCode":31,"versionName":"1.9.3","apkPath":"/static/../a.apk"}"""))
            // A relative apkPath is resolved against the backend's base URL.
            assertEquals(TvAppRelease(31, "1.9.3", "$base/static/a.apk").toString(), manifest("""{"versionCode":31,"versionName":"1.9.3","apkPath":"/static/a.apk"}"""))

            // The APK only from the backend's own host, under /static/, within 100 MB and not empty.
            body = ByteArray(50_000) { it.toByte() }
            assertEquals("50000", download("$base/static/a.apk"))
            assertEquals("APK ažuriranje mora biti preuzeto sa NOR IPTV servera.", download("http://127.0.0.2:${server.address.port}/static/a.apk"))
            assertEquals("APK ažuriranje mora biti preuzeto sa NOR IPTV servera.", download("$base/files/a.apk"))
            declared = 200L * 1024 * 1024
            // 200 MB announced is more than the 100 MB limit, so the download is refused on the
            // header.
            assertEquals("APK ažuriranje je veće od dozvoljene veličine.", download("$base/static/a.apk"))
            declared = null
            body = ByteArray(0)
            // An empty body goes out with length -1.
            assertEquals("Server je vratio praznu APK datoteku.", download("$base/static/a.apk"))
        } finally {
            server.stop(0)
        }
    }

    @Test fun installStatusOutcomes() {
        // PackageInstaller puts this confirmation intent in EXTRA_INTENT when user action is
        // pending.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun status(code: Int, message: String? = null) = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)

        // The status intent PackageInstaller sends to InstallResultReceiver.
        InstallResultReceiver().onReceive(context, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The receiver starts the activity from a non-activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        InstallResultReceiver().onReceive(context, status(PackageInstaller.STATUS_FAILURE_STORAGE, "Nema prostora."))
        assertEquals("Instalacija nije uspjela. Nema prostora.", ShadowToast.getTextOfLatestToast())
        assertEquals("Instalacija nije uspjela. Nema prostora.", AppUpdateStore.installFailure.value)
        InstallResultReceiver().onReceive(context, status(PackageInstaller.STATUS_SUCCESS))
        // The success status shows no toast, so the count stays at the single failure toast.
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(shadowOf(context).nextStartedActivity)

        // The same status arriving at the activity (handleInstallStatus).
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        handleInstallStatus(activity, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        handleInstallStatus(activity, status(PackageInstaller.STATUS_SUCCESS))
        // A success clears the failure recorded earlier.
        assertNull(AppUpdateStore.installFailure.value)
        handleInstallStatus(activity, status(PackageInstaller.STATUS_FAILURE_ABORTED, "Otkazano."))
        assertEquals("Instalacija nije uspjela. Otkazano.", AppUpdateStore.installFailure.value)
        // An intent with no status changes nothing and starts nothing.
        handleInstallStatus(activity, Intent())
        assertEquals("Instalacija nije uspjela. Otkazano.", AppUpdateStore.installFailure.value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
