package com.tallevo.app

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Jobs 8-10: programme guide, full-screen playback and archive, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideAndPlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: AppDriver? = null

    @After fun tearDown() { app?.run { runCatching { shot("end") }; close() } }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the text while the clocks move on (the app's effects and the player's retries wait on them). */
    private fun AppDriver.waitAdvancing(text: String): AppDriver {
        compose.waitUntil(30_000) {
            shown(text).also { if (!it) { compose.mainClock.advanceTimeBy(500); ShadowSystemClock.advanceBy(Duration.ofMillis(500)) } }
        }
        return waitFor(text)
    }

    /** Starts paid, saves the lists on the phone and opens the one named [name]. */
    private fun openList(dir: String, name: String, lists: (AppDriver) -> List<Array<Pair<String, String>>>): AppDriver {
        val app = AppDriver(compose, paid = true, shots = File(System.getProperty("tallevo.screens", "target/screens"), dir).path)
        this.app = app
        app.launch().waitFor("Kod važi 15 minuta")
        lists(app).forEach { app.savePlaylistOnPhone(*it) }
        return openFromHome(app, name)
    }

    /** Opens a list from the home screen and focuses its first channel row. */
    private fun openFromHome(app: AppDriver, name: String): AppDriver {
        app.waitFor(name)
        compose.onAllNodesWithText(name)[0].performClick()
        app.waitFor("Info 24 HD")
        // Home button, then the "Sve" group, then the first channel.
        return app.key(KeyEvent.KEYCODE_DPAD_DOWN, "down").key(KeyEvent.KEYCODE_DPAD_DOWN, "down").key(KeyEvent.KEYCODE_DPAD_RIGHT, "right")
    }

    private fun AppDriver.yearlyXtream() = arrayOf("name" to "Godišnji Xtream", "xtream_host" to provider.baseUrl(),
        "xtream_user" to "godisnji", "xtream_pass" to "dugo-traje")

    /** Waits until the provider stand-in has answered a request containing [part]. */
    private fun AppDriver.requested(part: String): String {
        compose.waitUntil(20_000) { provider.received().any { part in it } }
        return provider.received().first { part in it }
    }

    /** The programme of the stand-in's data that is on at [at] (index 0), or the ones around it. */
    private fun onAir(guide: String, at: Long = System.currentTimeMillis(), shift: Int = 0): Triple<String, Long, Long> {
        val shows = JsonParser.parseString(File("stubs/data/provider.json").readText()).asJsonObject
            .getAsJsonObject("guides").getAsJsonArray(guide).map { it.asJsonObject }
        val cycle = shows.sumOf { it["min"].asLong * 60_000 }
        var start = Math.floorDiv(at, cycle) * cycle - cycle
        val all = (0 until shows.size * 3).map { i ->
            val show = shows[i % shows.size]
            Triple(show["title"].asString, start, start + show["min"].asLong * 60_000).also { start = it.third }
        }
        return all[all.indexOfFirst { at >= it.second && at < it.third } + shift]
    }

    private fun clock(millis: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    @Test fun guideShowsNowAndNextInRowsBannerAndProgrammePanelAndFindsProgrammes() {
        val app = openList("guide", "Godišnji Xtream") { listOf(it.yearlyXtream()) }
        val now = onAir("news")
        val next = onAir("news", shift = 1)
        // The rows show what is on now (the list's XMLTV guide).
        app.waitFor(now.first)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Pregled · OK ponovo za cijeli ekran")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        // The info banner: now with its times, and next.
        app.waitFor("Sada emituje · ${clock(now.second)} – ${clock(now.third)}")
        app.waitFor("Sledeći program · ${clock(next.second)}  ${next.first}")
        // The yellow key opens the programme panel (Xtream data table) at the programme on now.
        app.key(KeyEvent.KEYCODE_PROG_YELLOW, "yellow").waitFor("Info 24 HD — program i arhiva")
        app.waitFor("${clock(now.second)}-${clock(now.third)} · ${now.first} — Sada emituje")
        app.key(KeyEvent.KEYCODE_BACK, "back").key(KeyEvent.KEYCODE_BACK, "back").waitFor("PREGLED UŽIVO")
        // Programme search: the sport channels, by a programme title, and no news channel.
        compose.onAllNodesWithText("Traži")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("aba liga")
        app.waitAdvancing("Košarka: ABA liga")
        assertTrue(shown("Arena Sport 1") && shown("Arena Sport 2"))
        assertEquals(false, shown("Vijesti Plus"))
    }

    @Test fun okPlaysFullScreenWithHeadersSwitchesChannelsShowsErrorsAndBackReturnsToPreview() {
        val app = openList("playback", "Moja M3U") { listOf(it.m3uList()) }
        app.key(KeyEvent.KEYCODE_DPAD_DOWN, "down").key(KeyEvent.KEYCODE_DPAD_DOWN, "down")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Pregled · OK ponovo za cijeli ekran")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("OK · glavni ekran")
        // Arena Sport 1 answers 403 unless the request carries the channel's M3U headers.
        assertTrue(app.requested("/play/104/index.m3u8").endsWith(" 200"))
        app.waitFor("Sada emituje")
        // Green: the tracks panel; its picture row cycles the format.
        app.key(KeyEvent.KEYCODE_PROG_GREEN, "green").waitFor("Titlovi i audio")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Format slike: razvuci")
        // Channel up, then a number.
        app.key(KeyEvent.KEYCODE_CHANNEL_UP, "channel-up").waitFor("Arena Sport 2")
        app.requested("/play/105/mpegts")
        app.key(KeyEvent.KEYCODE_8, "8").waitFor("Kanal 8_")
        app.waitAdvancing("Crtani Kanal")
        app.requested("/play/108/index.m3u8")
        // A failing stream: the player's error after the retries, OK retries, the problem is reported.
        app.key(KeyEvent.KEYCODE_1, "1").key(KeyEvent.KEYCODE_0, "0").waitAdvancing("Lokalna 404")
        assertTrue(app.requested("/play/110/index.m3u8").endsWith(" 404"))
        app.waitAdvancing("Provajder").waitFor("OK · pokušaj ponovo")
        compose.waitUntil(10_000) { app.backend.reports().any { it.body()["channel"].asString == "Lokalna 404" } }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Ponovno povezivanje")
        // Back returns to the preview; there the blue key cycles the picture format.
        app.key(KeyEvent.KEYCODE_BACK, "back").waitFor("PREGLED UŽIVO")
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT, "right").key(KeyEvent.KEYCODE_PROG_BLUE, "blue").waitFor("Format slike: razvuci")
    }

    @Test fun pastProgrammePlaysFromXtreamTimeshiftAndM3uCatchupAndSeeks() {
        val app = openList("archive", "Godišnji Xtream") { listOf(it.m3uList(), it.yearlyXtream()) }
        val past = onAir("news", shift = -1)
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date(past.second))
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("OK · glavni ekran")
        app.key(KeyEvent.KEYCODE_PROG_YELLOW, "yellow").waitFor("Sada emituje")
        app.key(KeyEvent.KEYCODE_DPAD_UP, "up").waitFor("${past.first} — Dostupna arhiva")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        val minutes = (past.third - past.second) / 60_000
        assertTrue(app.requested("/timeshift/godisnji/dugo-traje/$minutes/$start/101.ts").endsWith(" 200"))
        // Right seeks 10 s in an archive programme.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT, "right").waitFor("+10 s")
        // The M3U list: Vijesti Plus has catch-up "shift".
        app.key(KeyEvent.KEYCODE_BACK, "back").waitFor("PREGLED UŽIVO")
        compose.onAllNodesWithText("Liste")[0].performClick()
        openFromHome(app, "Moja M3U").key(KeyEvent.KEYCODE_DPAD_DOWN, "down")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("OK · glavni ekran")
        app.key(KeyEvent.KEYCODE_PROG_YELLOW, "yellow").waitFor("Vijesti Plus — program i arhiva")
        app.waitFor("Sada emituje")
        app.key(KeyEvent.KEYCODE_DPAD_UP, "up").waitFor("${past.first} — Dostupna arhiva")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        assertTrue(app.requested("/play/102/index.m3u8?utc=${past.second / 1000}&lutc=").endsWith(" 200"))
    }
}
