package com.tallevo.app

import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.Provider
import java.net.ServerSocket
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/** Jobs 15 and 16: diagnostics and reports, and the provider line expiry notice, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagnosticsAndNoticeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: AppDriver? = null

    @After fun tearDown() { app?.close() }

    private fun click(text: String) {
        compose.onAllNodesWithText(text, substring = true)[0].performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Opens the Xtream list (user tallevo, expiring in 20 h) from the pairing screen up to its expiry notice. */
    private fun openXtreamList(shots: String): AppDriver {
        val app = AppDriver(compose, paid = true, shots = shots).launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.xtreamList())
        app.waitFor("Moj Xtream")
        return app
    }

    /** The notice takes the focus about a second after it shows (NoticeFocusRetry); OK then closes it. */
    private fun dismissNotice(app: AppDriver) {
        compose.mainClock.advanceTimeBy(1_500)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "notice-ok")
    }

    @Test fun refusedStreamIsClassifiedShownAndReported() {
        val app = openXtreamList("diagnostics")
        click("Moj Xtream")
        app.waitFor("Linija uskoro ističe")
        dismissNotice(app)
        // The live groups of the opened list are reported once, without "Sve".
        compose.waitUntil(10_000) { app.backend.categoryReports().isNotEmpty() }
        click("Filmovi")
        app.waitFor("Izgubljena kopija")
        click("Izgubljena kopija")
        app.waitFor("Film čija kopija nedostaje")
        click("Izgubljena kopija")
        // The stand-in answers 404 for this movie; ExoPlayer's clock is Robolectric's, so it is moved on.
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            app.backend.reports().isNotEmpty()
        }
        app.waitFor("Provajder: Kanal ne postoji")
        app.key(KeyEvent.KEYCODE_INFO, "info-diagnostics")
        app.waitFor("Problem je kod PROVAJDERA")
        assertTrue(shown("Kod greške: ERROR_CODE_IO_BAD_HTTP_STATUS · HTTP 404"))
        assertTrue(shown("Server: " + app.provider.baseUrl()))
        assertTrue(shown("Vrsta: Datoteka (mp4)"))
        assertEquals(404, PlaybackDiagnostics.lastProblem?.httpStatus)

        val report = app.backend.reports().single().body
        assertEquals("PROVIDER", report["fault"].asString)
        assertEquals(404, report["httpStatus"].asInt)
        assertEquals("Izgubljena kopija", report["channel"].asString)
        assertEquals(app.provider.baseUrl(), report["host"].asString)

        // Back to the live channels: the same groups are not reported again.
        app.key(KeyEvent.KEYCODE_INFO, "info-close").key(KeyEvent.KEYCODE_BACK, "back")
        app.waitFor("Uživo")
        click("Uživo")
        app.waitFor("Vijesti Plus")
        compose.mainClock.advanceTimeBy(2_000)
        Thread.sleep(1_000)
        val live = app.backend.categoryReports().map { it.body }.filter { it["kind"].asString == "live" }
        assertEquals(1, live.size)
        val groups = live[0]["groups"].asJsonArray.map { it.asString }
        assertEquals(listOf("Dječji", "Film", "Informativni", "Regionalni", "Sport", "XXX 18+"), groups)
    }

    @Test fun expiringLineShowsNoticeWithRenewalLinkUntilOk() {
        val app = openXtreamList("notice")
        val date = SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault()).format(Date(System.currentTimeMillis() + 20 * 3_600_000L))
        app.waitFor("ističe $date")
        click("Moj Xtream")
        app.waitFor("Linija uskoro ističe")
        assertTrue(shown("Vaša linija „Moj Xtream“ ističe za 19 sati"))
        assertTrue(shown("Produžite je skeniranjem QR koda."))
        // The provider link whose host matches the list's server, shown under its QR code.
        assertTrue(shown(app.provider.baseUrl() + "/"))
        dismissNotice(app)
        assertFalse(shown("Linija uskoro ističe"))
        app.waitFor("Linija ističe $date")
    }

    /** Each fault class, from the provider stand-in's real answers played by the app's player, and from the error codes. */
    @Test fun faultClasses() {
        val provider = Provider(0, Paths.get("stubs", "data")).apply { start() }
        val player = buildTvPlayer(ApplicationProvider.getApplicationContext())
        fun problemOf(url: String): StreamProblem {
            var error: PlaybackException? = null
            player.addListener(object : Player.Listener {
                override fun onPlayerError(e: PlaybackException) { error = e }
            })
            player.setMediaItem(tvMediaItem(url))
            player.prepare()
            val end = System.currentTimeMillis() + 20_000
            while (error == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
            return classifyProblem(checkNotNull(error) { "no error for $url" })
        }
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            val live = provider.baseUrl() + "/live/tallevo/tv-2024/"
            listOf(111 to "Provajder je odbio pristup (HTTP 403)", 110 to "Kanal ne postoji kod provajdera (HTTP 404)",
                112 to "Server provajdera ima problem (HTTP 503)").forEach { (id, reason) ->
                val problem = problemOf("$live$id.ts")
                assertEquals(Fault.PROVIDER, problem.fault)
                assertTrue(problem.reason, problem.reason.startsWith(reason))
            }
            // A wrong format: the provider's HTML page instead of a stream.
            assertEquals(Fault.DEVICE, problemOf(provider.baseUrl() + "/").fault)
            // No server behind the address. (A connection the stand-in drops halfway gives no error here:
            // Robolectric has no audio decoder, so nothing reads the stream to its end.)
            problemOf("http://127.0.0.1:$closedPort/live/1.ts").let {
                assertEquals(Fault.NETWORK, it.fault)
                assertNull(it.httpStatus)
            }
        } finally {
            player.release()
            provider.stop()
        }
        fun code(errorCode: Int) = classifyProblem(PlaybackException("x", null, errorCode))
        assertEquals(Fault.DEVICE, code(PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED).fault)
        assertEquals(Fault.DEVICE, code(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED).fault)
        assertEquals(Fault.NETWORK, code(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT).fault)
        assertEquals(Fault.PROVIDER, code(PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED).fault)
        assertEquals(Fault.UNKNOWN, code(PlaybackException.ERROR_CODE_UNSPECIFIED).fault)
    }

    /** The expiry text of a list, the notice's wording, and which provider link a server host takes. */
    @Test fun expiryTextNoticeWordingAndLinkMatching() {
        val now = System.currentTimeMillis()
        val day = SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault())
        assertEquals("", listExpiryText(null))
        assertEquals("bez isteka", listExpiryText(0L))
        assertEquals("ističe " + day.format(Date(now + 86_400_000L)), listExpiryText(now + 86_400_000L))
        assertEquals("istekla " + day.format(Date(now - 86_400_000L)), listExpiryText(now - 86_400_000L))

        // No session: no host, so no link and the provider is named instead.
        fun notice(hoursAhead: Double) = runBlocking {
            lineNotice(mutableStateOf(null), NorApi("http://127.0.0.1:1"), mutableStateOf(emptyList()),
                TvPlaylist("p", "Moja", "xtream"), now + (hoursAhead * 3_600_000).toLong())
        }
        assertTrue(notice(21.5).message.contains("ističe za 21 sat ("))
        assertTrue(notice(3.5).message.contains("ističe za 3 sata ("))
        assertTrue(notice(12.5).message.contains("ističe za 12 sati ("))
        assertTrue(notice(0.5).message.contains("ističe za manje od sat vremena"))
        assertTrue(notice(5.5).message.endsWith("Obratite se svom provajderu."))
        assertNull(notice(5.5).payUrl)

        val link = ProviderLink("Provajder", "example.com", "https://example.com/produzi")
        assertTrue(link.matches("example.com"))
        assertTrue(link.matches("tv.example.com"))
        assertFalse(link.matches("badexample.com"))
        assertFalse(link.matches(null))

        // OK and Back close the notice; other keys are taken without closing it.
        val state = mutableStateOf<NoticeData?>(NoticeData("t", "m", null))
        fun press(code: Int) = ExpiryNoticeKeyHandler(state).invoke(ComposeKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(state.value != null)
        press(KeyEvent.KEYCODE_BACK)
        assertNull(state.value)
    }
}
