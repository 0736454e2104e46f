package com.tallevo.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.nio.file.Path

/** Jobs 12-14: settings, the app update and the background sync, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsUpdateSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: AppDriver? = null
    private var backend: AppDriver.PaidBackend? = null
    private val shots = System.getProperty("tallevo.screens", "target/screens")
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    // WorkManager keeps one instance per process; each test gets its own, on its own application.
    @Before fun freshWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))

    @After fun tearDown() { app?.close(); backend?.stop() }

    private fun click(text: String) {
        compose.onAllNodesWithText(text, substring = true)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun work(name: String): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /** Left edge of the first node showing this text. */
    private fun leftOf(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot.left

    private fun clockLeft(): Float? = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .firstOrNull { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("^\\d\\d:\\d\\d$").matches(it.text) } }
        ?.boundsInRoot?.left

    /** An Xtream line valid for a year, so no expiry notice covers the screens. */
    private fun yearList(app: AppDriver) = arrayOf("name" to "Moj Xtream", "xtream_host" to app.provider.baseUrl(), "xtream_user" to "godisnji", "xtream_pass" to "dugo-traje")

    /** A backend stand-in on the app's port serving a temporary data folder that holds a release. */
    private val releaseDir: Path = Files.createTempDirectory("t4-data")

    private fun releaseBackend(app: AppDriver, versionCode: Int, versionName: String, apk: ByteArray): AppDriver.PaidBackend {
        val dir = releaseDir
        placeRelease(dir, versionCode, versionName, apk)
        app.backend.stop()
        return AppDriver.PaidBackend(AppDriver.BACKEND_PORT, dir, app.provider.baseUrl(), false).apply { start() }.also { backend = it }
    }

    private fun placeRelease(dir: Path, versionCode: Int, versionName: String, apk: ByteArray) {
        val releases = Files.createDirectories(dir.resolve("releases"))
        Files.write(releases.resolve("tallevo-$versionName.apk"), apk)
        Files.writeString(releases.resolve("release.json"), """{"versionCode":$versionCode,"versionName":"$versionName","apk":"tallevo-$versionName.apk"}""")
    }

    /** The phone side on the pairing page of that backend stand-in. */
    private fun saveOnPhone(backend: AppDriver.PaidBackend, vararg fields: Pair<String, String>) {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(backend.lastPairUrl()!!).post(form).build()).execute().use { check(it.isSuccessful) }
    }

    @Test fun settingsAreStoredAndActAtTheNextStart() {
        val app = AppDriver(compose, paid = true, shots = "$shots/settings").launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*yearList(app))
        app.waitFor("Moj Xtream")
        click("Moj Xtream")
        app.waitFor("Kino Klub")
        val withLogos = leftOf("Kino Klub")
        click("Podešav.")
        app.waitFor("Osvježavanje lista")
        app.waitFor("emisija iz 1/1 izvora")

        click("12 sati")
        app.waitFor("približno svakih 12 sati")
        assertEquals(12, PlaylistCache.autoRefreshHours(context))
        assertEquals(WorkInfo.State.ENQUEUED, work("nor_playlist_sync").state)
        assertEquals(12 * 3_600_000L, work("nor_playlist_sync").periodicityInfo?.repeatIntervalMillis)

        click("Zadnji kanal: uključeno")
        app.waitFor("Zadnji kanal: isključeno")
        assertFalse(PlaylistCache.resumeLastChannel(context))
        click("Zadnji kanal: isključeno")
        click("Osvježi liste: uključeno")
        app.waitFor("Osvježi liste: isključeno")
        assertFalse(PlaylistCache.refreshOnStart(context))
        assertTrue(PlaylistCache.resumeLastChannel(context))

        val clockRight = clockLeft()!!
        click("Sat na ekranu: gore desno")
        app.waitFor("Sat na ekranu: gore lijevo")
        assertEquals("left", PlaylistCache.clockPosition(context))
        assertTrue(clockLeft()!! < clockRight)

        click("Logotipi kanala: prikazani")
        app.waitFor("Logotipi kanala: isključeni")
        assertFalse(PlaylistCache.showLogos(context))

        val epg = app.provider.baseUrl() + "/epg.xml"
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(epg)
        click("Sačuvaj EPG")
        app.waitFor("emisija iz 2/2 izvora")
        assertEquals(epg, PlaylistCache.customEpg(context))

        click("Provjeri ažuriranje")
        app.waitFor("Imate najnoviju verziju 1.9.2.")

        click("Nazad")
        app.waitFor("Kino Klub")
        println("T4 left $withLogos " + leftOf("Kino Klub") + " " + compose.onAllNodesWithText("Kino Klub").fetchSemanticsNodes().size)
        assertTrue(leftOf("Kino Klub") < withLogos)

        if (System.getProperty("t4.hls") == null) return
        // The next start opens the last list and plays its last channel.
        app.scenario.close()
        app.launch().waitFor("Info 24 HD")
        assertFalse(shown("Moje liste"))
        app.shot("resumed")
    }

    @Test fun updateIsDownloadedOfferedAndInstalled() {
        val app = AppDriver(compose, shots = "$shots/update").also { app = it }
        val apk = ByteArray(3_000_000) { (it % 251).toByte() }
        val backend = releaseBackend(app, 31, "1.9.3", apk)
        // Unpaid start: the check at start finds 1.9.3, downloads it and offers it on the pairing screen.
        app.launch()
        app.waitFor("Preuzimam verziju 1.9.3")
        app.waitFor("Nova verzija 1.9.3 je preuzeta.")
        app.waitFor("Instaliraj ažuriranje")
        val pending = AppUpdateStore.pending(context)!!
        assertEquals(31, pending.versionCode)
        assertTrue(apk.contentEquals(pending.apkFile.readBytes()))
        // Without the install permission the system page that grants it opens first.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click("Instaliraj ažuriranje")
        // The APK goes into a PackageInstaller session; Robolectric's installer answers the commit at once
        // with a status intent that carries no status, which InstallResultReceiver takes as a failure.
        app.waitFor("Instalacija nije uspjela.")
        assertEquals(1, context.packageManager.packageInstaller.mySessions.size)
        assertEquals("Instalacija nije uspjela.", ShadowToast.getTextOfLatestToast())
        click("Instaliraj ažuriranje")
        compose.waitUntil(10_000) { context.packageManager.packageInstaller.mySessions.size == 2 }
        // Paid, the home and settings screens offer it too; a check from settings downloads a newer one.
        backend.paid = true
        saveOnPhone(backend, *yearList(app))
        app.waitFor("Verzija 1.9.3 je preuzeta i spremna.")
        click("Podešavanja")
        app.waitFor("Verzija 1.9.3 je spremna.")
        placeRelease(releaseDir, 32, "1.9.4", apk)
        click("Provjeri ažuriranje")
        app.waitFor("Verzija 1.9.4 je spremna.")
        assertEquals(32, AppUpdateStore.pending(context)!!.versionCode)
    }

    @Test fun backgroundSyncRefreshesEveryListIntoTheCache() {
        // A validated network meets the work's constraint, so WorkManager runs it as soon as it is due.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = AppDriver(compose, paid = true, shots = "$shots/sync").launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*yearList(app))
        app.waitFor("Moj Xtream")
        click("Poveži drugi nalog")
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.waitFor("Moja M3U")
        app.waitFor("2 liste")
        val lists = runBlocking { NorApi(app.backend.baseUrl()).playlists(TokenStore.read(context)!!) }
        assertEquals(2, lists.size)
        lists.forEach { assertNull(runBlocking { PlaylistCache.read(context, it.id, TvContentKind.LIVE) }) }
        click("Podešavanja")
        click("6 sati")
        app.waitFor("približno svakih 6 sati")
        compose.waitUntil(20_000) { lists.all { runBlocking { PlaylistCache.read(context, it.id, TvContentKind.LIVE) } != null } }
        val xtream = lists.single { it.kind == "xtream" }
        assertTrue(runBlocking { PlaylistCache.read(context, xtream.id, TvContentKind.MOVIES) }!!.items.isNotEmpty())
        println("T4 work " + work("nor_playlist_sync") + " " + work("nor_update_check"))
        app.shot("synced")
    }

    /** Runs a scheduled work the way WorkManager's WorkerWrapper does: its stored spec, the configured factory, startWork(). */
    private fun runScheduled(name: String): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(context)
        val id = work(name).id
        val spec = Executors.newSingleThreadExecutor().submit(Callable { wm.workDatabase.workSpecDao().getWorkSpec(id.toString())!! }).get()
        val params = WorkerParameters(
            id, spec.input, listOf(spec.workerClassName), WorkerParameters.RuntimeExtras(), spec.runAttemptCount, spec.generation,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        return wm.configuration.workerFactory.createWorkerWithDefaultFallback(context, spec.workerClassName, params)!!.startWork().get()
    }

    @Test fun workerOutcomesAndSchedule() {
        val app = AppDriver(compose, paid = true).also { app = it }
        val api = NorApi(app.backend.baseUrl())
        val pairing = runBlocking { api.createPairing("t4-sync") }
        app.savePlaylistOnPhone(*yearList(app))
        TokenStore.save(context, runBlocking { api.pollPairing(pairing) }!!)
        PlaylistCache.setAutoRefreshHours(context, 6)
        BackgroundSyncScheduler.schedule(context)
        val t0 = System.currentTimeMillis()
        println("T4 result " + runScheduled("nor_playlist_sync") + " in " + (System.currentTimeMillis() - t0))
        println("T4 result " + runScheduled("nor_update_check") + " in " + (System.currentTimeMillis() - t0))
    }
}
