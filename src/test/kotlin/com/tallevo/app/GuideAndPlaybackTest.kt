/*
 * End-to-end tests launch MainActivity through AppDriver with a paid backend and the Provider
 * server from stubs, save lists as the phone would, and drive the programme guide, full-screen
 * playback and archive with remote keys. Function-level tests check the rules underneath: XMLTV
 * parsing and matching, M3U catch-up URLs, remote key handling, track rows and media items. Each
 * end-to-end test stores its driver in app before it launches, so tearDown can save a last
 * screenshot and shut the servers. Waits either advance the Compose and Robolectric clocks
 * together (waitAdvancing) or hold them (keyAndSee, requested). Expected programme titles and
 * times are recomputed from stubs/data/provider.json by onAir.
 */
package com.tallevo.app

import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Jobs 8-10: programme guide, full-screen playback and archive, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideAndPlaybackTest {
    /**
     * The empty rule starts no activity of its own; AppDriver.launch starts MainActivity through
     * ActivityScenario and this rule only finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stays null in the function-level tests, so tearDown does nothing there.
     */
    private var app: AppDriver? = null

    /**
     * The screenshot is wrapped so that a failure in it, such as a scenario that never launched,
     * cannot stop close from shutting down the servers and clearing the API URL property.
     */
    @After fun tearDown() { app?.run { runCatching { shot("end") }; close() } }

    /**
     * Returns at once without waiting or asserting, so it can be used inside waitUntil conditions
     * and plain asserts alike.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the text while the clocks move on (the app's effects and the player's retries wait on them). */
    private fun AppDriver.waitAdvancing(text: String): AppDriver {
        // Polls for up to 30 s of real time; every failed check advances both clocks by 500 ms, so
        // a text due after 3 s of app time needs about six failed checks.
        compose.waitUntil(30_000) {
            // The Compose main clock drives the composition's timed effects and ShadowSystemClock
            // the Android system time; both are moved together so neither side falls behind the
            // other.
            shown(text).also { if (!it) { compose.mainClock.advanceTimeBy(500); ShadowSystemClock.advanceBy(Duration.ofMillis(500)) } }
        }
        // The text already shows here, so waitFor returns at once and only saves the screenshot
        // named after it.
        return waitFor(text)
    }

    /**
     * Presses a key with the app's clock held, so texts that show for a few seconds (OSD, banner) are still
     * there to be seen: while the player retries, every wait moves that clock on.
     */
    private fun AppDriver.keyAndSee(code: Int, label: String, vararg texts: String): AppDriver {
        // With autoAdvance off, the waitForIdle calls inside key and waitFor no longer move the
        // app's clock, so short-lived texts stay on screen.
        compose.mainClock.autoAdvance = false
        try {
            key(code, label)
            // Frame by frame (16 ms each) until the texts show, at most 1 s of the app's time.
            repeat(60) { if (!texts.all(::shown)) compose.mainClock.advanceTimeByFrame() }
            // Each text gets its own screenshot while the clock is still held.
            texts.forEach { waitFor(it) }
        } finally {
            // Restored in finally so that a timed-out wait does not leave the clock frozen for
            // tearDown's screenshot.
            compose.mainClock.autoAdvance = true
        }
        return this
    }

    /** Starts paid, saves the lists on the phone and opens the one named [name]. */
    private fun openList(dir: String, name: String, lists: (AppDriver) -> List<Array<Pair<String, String>>>): AppDriver {
        // A paid backend lets the lists open instead of being held back by billing.
        val app = AppDriver(compose, paid = true, shots = dir)
        // Stored before launch, so a launch or pairing failure still gets the driver closed in
        // tearDown.
        this.app = app
        // Saving a list needs the pairing URL that the backend records, which exists only once
        // this pairing screen has shown.
        app.launch().waitFor("Kod važi 15 minuta")
        // Lists are saved in the order given, one pairing-page POST each.
        lists(app).forEach { app.savePlaylistOnPhone(*it) }
        // Ends with the focus on the first channel row of the opened list.
        return app.openFromHome(name)
    }

    /**
     * A second Xtream account on the same provider server; its user and password show up in the
     * live and timeshift request paths asserted below.
     */
    private fun AppDriver.yearlyXtream() = arrayOf("name" to "Godišnji Xtream", "xtream_host" to provider.baseUrl(),
        "xtream_user" to "godisnji", "xtream_pass" to "dugo-traje")

    /** Waits (without moving the app's clock) until the provider stand-in has answered a request containing [part]. */
    private fun AppDriver.requested(part: String): String {
        // Polls for up to 200 × 100 ms = 20 s of real time without touching either clock, and
        // returns the first logged request line containing part; callers check its end for the
        // status, such as " 200".
        repeat(200) { provider.received().firstOrNull { part in it }?.let { return it }; Thread.sleep(100) }
        // The message lists every request the provider received, to show which URL was asked for
        // instead.
        error("the provider got no request for $part: ${provider.received()}")
    }

    /** The programme of the stand-in's data that is on at [at] (index 0), or the ones around it. */
    private fun onAir(guide: String, at: Long = System.currentTimeMillis(), shift: Int = 0): Triple<String, Long, Long> {
        // Each guide entry gives a title and a length in minutes under "min"; the shows repeat in
        // a fixed cycle.
        val shows = JsonParser.parseString(File("stubs/data/provider.json").readText()).asJsonObject
            .getAsJsonObject("guides").getAsJsonArray(guide).map { it.asJsonObject }
        // Cycle length in ms; for example shows of 30 and 60 minutes give 90 min = 5,400,000 ms.
        val cycle = shows.sumOf { it["min"].asLong * 60_000 }
        // Starts one cycle before the cycle that contains at. With that 90-minute cycle and at =
        // 12,000,000, floorDiv gives 2, so start = 10,800,000 − 5,400,000 = 5,400,000.
        var start = Math.floorDiv(at, cycle) * cycle - cycle
        // Three cycles are laid out, so at always falls in the middle one and a shift of one show
        // either way stays inside the list.
        val all = (0 until shows.size * 3).map { i ->
            val show = shows[i % shows.size]
            // Each show begins where the previous one ended; also{} carries the end forward as the
            // next start.
            Triple(show["title"].asString, start, start + show["min"].asLong * 60_000).also { start = it.third }
        }
        // In the example, at falls in the show running 10,800,000–12,600,000, index 2 of the list;
        // shift = −1 then picks the last show of the previous cycle.
        return all[all.indexOfFirst { at >= it.second && at < it.third } + shift]
    }

    /**
     * Formatted in the JVM's default time zone, the same way the assertions below expect the app's
     * times to read.
     */
    private fun clock(millis: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    @Test fun guideShowsNowAndNextInRowsBannerAndProgrammePanelAndFindsProgrammes() {
        val app = openList("guide", "Godišnji Xtream") { listOf(it.yearlyXtream()) }
        // Taken at test time, while the app's clock is moved on only by the waits below.
        val now = onAir("news")
        val next = onAir("news", shift = 1)
        // The rows show what is on now (the list's XMLTV guide).
        app.waitFor(now.first)
        // The first OK opens the preview; the second, below, goes full screen and brings up the
        // banner.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Pregled · OK ponovo za cijeli ekran")
        // The info banner: now with its times, and next.
        app.keyAndSee(KeyEvent.KEYCODE_DPAD_CENTER, "ok", "Sada emituje · ${clock(now.second)} – ${clock(now.third)}",
            "Sledeći program · ${clock(next.second)}  ${next.first}")
        // The yellow key opens the programme panel (Xtream data table) at the programme on now.
        app.key(KeyEvent.KEYCODE_PROG_YELLOW, "yellow").waitFor("Info 24 HD — program i arhiva")
        // The panel row for the programme on now: start-end, title and its "Sada emituje" mark.
        app.waitFor("${clock(now.second)}-${clock(now.third)} · ${now.first} — Sada emituje")
        // Two Backs: one closes the panel, one leaves full screen for the preview.
        app.key(KeyEvent.KEYCODE_BACK, "back").key(KeyEvent.KEYCODE_BACK, "back").waitFor("PREGLED UŽIVO")
        // Programme search: the sport channels, by a programme title, and no news channel.
        compose.onAllNodesWithText("Traži")[0].performClick()
        // The search field is the node that accepts text input; the query is a lower-case part of
        // the title it must find.
        compose.onNode(hasSetTextAction()).performTextInput("aba liga")
        // The results need the app's clock to move on, so this waits while advancing it.
        app.waitAdvancing("Košarka: ABA liga")
        assertTrue(shown("Arena Sport 1") && shown("Arena Sport 2"))
        // Only the sport channels carry the found programme, so a news channel must not be listed.
        assertEquals(false, shown("Vijesti Plus"))
    }

    @Test fun okPlaysFullScreenWithHeadersSwitchesChannelsShowsErrorsAndBackReturnsToPreview() {
        val app = openList("playback", "Moja M3U") { listOf(it.m3uList(), it.yearlyXtream()) }
        // Two Downs from the first channel row reach the channel whose request is checked below.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN, "down").key(KeyEvent.KEYCODE_DPAD_DOWN, "down")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Pregled · OK ponovo za cijeli ekran")
        // The second OK goes full screen; the hint and the banner text must both show while the
        // clock is held.
        app.keyAndSee(KeyEvent.KEYCODE_DPAD_CENTER, "ok", "OK · glavni ekran", "Sada emituje")
        // Arena Sport 1 answers 403 unless the request carries the channel's M3U headers.
        assertTrue(app.requested("/play/104/index.m3u8").endsWith(" 200"))
        // Green: the tracks panel; its picture row cycles the format.
        app.key(KeyEvent.KEYCODE_PROG_GREEN, "green").waitFor("Titlovi i audio")
        // OK on the first row of the tracks panel, the picture format row, moves it from automatic
        // to stretch.
        app.keyAndSee(KeyEvent.KEYCODE_DPAD_CENTER, "ok", "Format slike: razvuci")
        // Channel up, then a number.
        app.keyAndSee(KeyEvent.KEYCODE_CHANNEL_UP, "channel-up", "Arena Sport 2")
        app.requested("/play/105/mpegts")
        // A digit shows the pending number with an underscore until the channel changes.
        app.keyAndSee(KeyEvent.KEYCODE_8, "8", "Kanal 8_")
        // The typed number only takes effect after the app's clock has moved on.
        app.waitAdvancing("Crtani Kanal")
        app.requested("/play/108/index.m3u8")
        // A failing stream: the player's error after the retries, OK retries, the problem is reported.
        app.key(KeyEvent.KEYCODE_CHANNEL_UP, "channel-up").keyAndSee(KeyEvent.KEYCODE_CHANNEL_UP, "channel-up", "Lokalna 404")
        assertTrue(app.requested("/play/110/index.m3u8").endsWith(" 404"))
        // The player retries first; only once the clock has carried it through them does the
        // provider fault and the retry hint show.
        app.waitAdvancing("Provajder").waitFor("OK · pokušaj ponovo")
        // The failed channel is reported to the backend; the test waits until a report names it.
        compose.waitUntil(10_000) { app.backend.reports().any { it.body()["channel"].asString == "Lokalna 404" } }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").waitFor("Učitavanje")
        // A new attempt after OK counts its reconnects from 1 of 3 again.
        app.waitAdvancing("Ponovno povezivanje… (1/3)")
        // Back returns to the preview; there the blue key cycles the picture format.
        app.key(KeyEvent.KEYCODE_BACK, "back").waitFor("PREGLED UŽIVO")
        compose.mainClock.advanceTimeBy(300) // the channel row takes the focus back
        // Right moves the focus off the channel row; Blue in the preview then cycles the picture
        // format instead of opening the channel list.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT, "right").keyAndSee(KeyEvent.KEYCODE_PROG_BLUE, "blue", "Format slike: razvuci")
        // An Xtream live channel (.ts) plays full screen in its own format.
        compose.onAllNodesWithText("Liste")[0].performClick()
        // OK twice: preview, then full screen on the list's first channel.
        app.openFromHome("Godišnji Xtream").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        // Xtream live URLs carry the user and password in the path, followed by the stream id and
        // .ts.
        assertTrue(app.requested("/live/godisnji/dugo-traje/101.ts").endsWith(" 200"))
        // Playback must reach STATE_READY; playerState is null while no PlayerView exists.
        compose.waitUntil(20_000) { app.playerState() == Player.STATE_READY }
    }

    /** The state of the player that the screen's PlayerView shows. */
    private fun AppDriver.playerState(): Int? {
        // Depth-first search of the view tree; firstNotNullOfOrNull stops at the first PlayerView
        // found.
        fun find(view: View): PlayerView? = view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        var state: Int? = null
        // onActivity runs the lookup on the main thread, and the result leaves through the
        // captured var.
        scenario.onActivity { state = find(it.window.decorView)?.player?.playbackState }
        return state
    }

    @Test fun pastProgrammePlaysFromXtreamTimeshiftAndM3uCatchupAndSeeks() {
        val app = openList("archive", "Godišnji Xtream") { listOf(it.m3uList(), it.yearlyXtream()) }
        // The programme before the one on now, so it is in the past and has an archive.
        val past = onAir("news", shift = -1)
        // The timeshift path gives the start in UTC in this form; Locale.US keeps its digits plain
        // ASCII.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(past.second))
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        // OK twice for full screen, then Yellow opens the panel; waiting for "Sada emituje" makes
        // sure the rows are filled in.
        app.key(KeyEvent.KEYCODE_PROG_YELLOW, "yellow").waitFor("Info 24 HD — program i arhiva").waitFor("Sada emituje")
        // The panel opens on the current programme, so one Up reaches the past one marked as
        // having an archive.
        app.key(KeyEvent.KEYCODE_DPAD_UP, "up").waitFor("${past.first} — Dostupna arhiva")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        // Programme length in whole minutes, for example 30 for a half-hour show, as the timeshift
        // path expects.
        val minutes = (past.third - past.second) / 60_000
        // Xtream timeshift path: user, password, minutes, UTC start and the stream id.
        assertTrue(app.requested("/timeshift/godisnji/dugo-traje/$minutes/$start/101.ts").endsWith(" 200"))
        // Once the channel banner has gone, the programme's title shows; Right seeks 10 s in it.
        compose.mainClock.advanceTimeBy(5_000)
        // Right seeks and the archive title shows with its mark; both are short-lived, so the
        // clock is held.
        app.keyAndSee(KeyEvent.KEYCODE_DPAD_RIGHT, "right", "+10 s", "⏪ ${past.first}")
        // The M3U list: Vijesti Plus has catch-up "shift".
        app.key(KeyEvent.KEYCODE_BACK, "back").waitFor("PREGLED UŽIVO")
        // Back to the list screen to switch to the M3U list.
        compose.onAllNodesWithText("Liste")[0].performClick()
        // Down from the first channel reaches Vijesti Plus, whose guide is the same "news" one
        // that past was taken from.
        app.openFromHome("Moja M3U").key(KeyEvent.KEYCODE_DPAD_DOWN, "down")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        app.key(KeyEvent.KEYCODE_PROG_YELLOW, "yellow").waitFor("Vijesti Plus — program i arhiva")
        app.waitFor("Sada emituje")
        app.key(KeyEvent.KEYCODE_DPAD_UP, "up").waitFor("${past.first} — Dostupna arhiva")
        app.key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        // Shift mode adds utc (start in seconds) and lutc to the channel URL; only the prefix up
        // to lutc= is matched, so any lutc value passes.
        assertTrue(app.requested("/play/102/index.m3u8?utc=${past.second / 1000}&lutc=").endsWith(" 200"))
    }

    // ---- the rules the jobs rest on ----

    /** An ExoPlayer that reports the given tracks and keeps the track selection it is given. */
    private class FakePlayer(val tracks: Tracks = Tracks.EMPTY) : InvocationHandler {
        /**
         * Starts from default parameters, so no overrides and no disabled track types until the
         * code under test sets them.
         */
        var params: TrackSelectionParameters = TrackSelectionParameters.Builder(ApplicationProvider.getApplicationContext()).build()
        /**
         * A dynamic proxy: every ExoPlayer call on it goes to invoke below.
         */
        val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java), this) as ExoPlayer

        /**
         * Only these calls carry behaviour; any other method gets a default result for its return
         * type.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "getCurrentTracks" -> tracks
            "getTrackSelectionParameters" -> params
            "setTrackSelectionParameters" -> { params = args!![0] as TrackSelectionParameters; null }
            "toString" -> "FakePlayer"
            else -> when (method.returnType) {
                // Primitive return types need a non-null value, because the proxy cannot unbox
                // null to them.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
    }

    @Test fun xmltvTimesWithZonesAndProgrammeMatchingByIdNameAndTitle() = runBlocking {
        // The current time truncated to the start of the UTC hour, so the programmes below line up
        // on whole hours.
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        // The wall time at UTC millis [utc] in a zone [offsetMinutes] east of UTC, with its XMLTV suffix.
        fun at(utc: Long, offsetMinutes: Int, suffix: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(utc + offsetMinutes * 60_000L)) + suffix
        // A minimal XMLTV programme element with one title.
        fun programme(channel: String, start: String, stop: String, title: String) =
            "<programme start=\"$start\" stop=\"$stop\" channel=\"$channel\"><title>$title</title></programme>"
        val h = 3_600_000L
        // The first three programmes all fall on UTC whole hours, written in +0130, −0500 and
        // zone-less form; at(hour, 90, " +0130") writes 90 minutes past hour as wall time, which
        // the offset turns back into hour. The third uses the channel id in lower case.
        val xml = "<?xml version=\"1.0\"?><tv><channel id=\"Info.BA\"><display-name>Info Kanal HD</display-name></channel>" +
            "<channel id=\"drugi.ba\"><display-name>Drugi</display-name></channel>" +
            programme("Info.BA", at(hour, 90, " +0130"), at(hour + h, 90, " +0130"), "Vijesti plus") +
            programme("Info.BA", at(hour + h, -300, " -0500"), at(hour + 2 * h, -300, " -0500"), "Sport") +
            programme("info.ba", at(hour + 2 * h, 0, ""), at(hour + 3 * h, 0, ""), "Film plus") +
            programme("Info.BA", "2026-01-01", at(hour + h, 0, ""), "Loše vrijeme") +
            programme("Info.BA", at(hour - 10 * h, 0, " +0000"), at(hour - 9 * h, 0, " +0000"), "Staro") +
            programme("drugi.ba", at(hour, 0, ""), at(hour + h, 0, ""), "Drugi plus") + "</tv>"
        // Port 0 takes a free ephemeral port; the server serves only the XML built above.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The exact length is sent, then the body is written and closed to finish the
            // exchange.
            createContext("/epg.xml") { ex -> xml.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
            start()
        }
        val guide = try {
            // Only info.ba is asked for, in lower case, so the drugi.ba programmes are not kept.
            // The entries with a start not in the 14-digit form and from ten hours back are absent
            // from the expected list below.
            NorApi("http://127.0.0.1:9").loadXmltv("http://127.0.0.1:${server.address.port}/epg.xml", null, EpgWanted(setOf("info.ba"), emptySet()), 3)
        } finally {
            // Stopped in finally so a parse failure does not leave the server holding its port.
            server.stop(0)
        }
        // An epgId differing from "Info.BA" only in case still finds the guide.
        val byId = TvChannel("X", "http://p/1", "g", epgId = "INFO.ba")
        // No epgId: the channel is matched through the guide's display name, which it does not
        // equal exactly.
        val byName = TvChannel("Info Kanal", "http://p/2", "g")
        val expected = listOf("Vijesti plus" to hour, "Sport" to hour + h, "Film plus" to hour + 2 * h)
        assertEquals(expected, guide.forChannel(byId).map { it.title to it.startMillis })
        assertEquals(expected, guide.forChannel(byName).map { it.title to it.startMillis })
        // drugi.ba was not asked for, so its channel has no programmes even though the XML had
        // one.
        assertEquals(emptyList<TvProgram>(), guide.forChannel(TvChannel("Drugi", "http://p/3", "g", epgId = "drugi.ba")))
        // The programme running from hour to hour + h is the one on now.
        assertEquals("Vijesti plus", guide.now(byId)?.title)
        val other = TvChannel("Bez vodiča", "http://p/4", "g")
        // Matching ignores case and keys the result by channel URL; a channel without a guide gets
        // no entry. "Film plus" also contains the word, but each channel has one entry and here it
        // is the programme on now.
        assertEquals(mapOf("http://p/1" to "▶ sada: Vijesti plus", "http://p/2" to "▶ sada: Vijesti plus"),
            programmeMatches(listOf(byId, byName, other), guide, "PLUS"))
        // A match that is not on now shows its start time, here that of hour + 2h.
        assertEquals(mapOf("http://p/1" to "🔎 ${clock(hour + 2 * h)} Film plus"), programmeMatches(listOf(byId), guide, "film"))
    }

    @Test fun catchupUrlForEachM3uMode() {
        // Milliseconds; the URLs carry it in seconds, 1700000000.
        val start = 1_700_000_000_000L
        // One hour later, so the duration is 3600 s and the end 1700003600.
        val end = start + 3_600_000L
        fun url(mode: String?, channelUrl: String, source: String? = null, to: Long = end) =
            m3uCatchupUrl(TvChannel("K", channelUrl, "g", archiveDays = 2, catchupMode = mode, catchupSource = source), start, to)
        // Shift adds utc and lutc with "?" when the URL has no query yet.
        assertTrue(url("shift", "http://p/play/102/index.m3u8")!!.matches(Regex("http://p/play/102/index\\.m3u8\\?utc=1700000000&lutc=\\d+")))
        // With a query already present, the same parameters follow "&".
        assertTrue(url("timeshift", "http://p/live.m3u8?t=1")!!.startsWith("http://p/live.m3u8?t=1&utc=1700000000&lutc="))
        // Flussonic turns index.m3u8 into index-start-duration.m3u8.
        assertEquals("http://p/play/104/index-1700000000-3600.m3u8", url("flussonic", "http://p/play/104/index.m3u8"))
        // fs turns mpegts into timeshift_abs-start.ts and keeps the query.
        assertEquals("http://p/play/105/timeshift_abs-1700000000.ts?x=1", url("fs", "http://p/play/105/mpegts?x=1"))
        // A Flussonic-mode URL in neither of those forms gives no archive URL.
        assertEquals(null, url("flussonic", "http://p/play/1/kanal.ts"))
        // Append mode adds the catch-up source, with its placeholders filled, to the channel URL.
        assertTrue(url("append", "http://p/play/107/index.m3u8", "?utc={utc}&lutc={lutc}")!!.startsWith("http://p/play/107/index.m3u8?utc=1700000000&lutc="))
        // Without a catch-up source, append mode has nothing to add and gives null.
        assertEquals(null, url("append", "http://p/play/107/index.m3u8"))
        // The xc mode gives no URL from this function.
        assertEquals(null, url("xc", "http://p/live/u/p/1.ts"))
        // Default mode fills the template: {utc} is the start in seconds and {duration} the length
        // in seconds.
        assertEquals("http://p/play/106/archive.m3u8?start=1700000000&duration=3600",
            url("default", "http://p/play/106/index.m3u8", "http://p/play/106/archive.m3u8?start={utc}&duration={duration}"))
        // {utc:Y-m-d-H-M} formats the start in UTC, {duration:60} divides the 3600 s by 60, and
        // {utcend} is the end in seconds.
        assertEquals("http://p/arh/2023-11-14-22-13/60.ts?kraj=1700003600",
            url("default", "http://p/k.m3u8", "http://p/arh/{utc:Y-m-d-H-M}/{duration:60}.ts?kraj={utcend}"))
        // A source beginning with "?" is appended to the channel URL; {start} equals {utc}, and a
        // 10-second span still gives d=60.
        assertEquals("http://p/k.m3u8?s=1700000000&d=60", url("default", "http://p/k.m3u8", "?s={start}&d={duration}", to = start + 10_000))
        // An unknown mode gives no URL.
        assertEquals(null, url("neki", "http://p/k.m3u8"))
        // From the M3U attributes: a source alone means the template mode, "timeshift" days the shift mode.
        val base = TvChannel("K", "http://p/k.m3u8", "g")
        // A catch-up source with no mode gives default mode and 7 archive days.
        M3uExtras().apply { readAttribute("catchup-source", "?s={start}") }.channelFields(base).let {
            assertEquals("default" to 7, it.catchupMode to it.archiveDays)
        }
        // A timeshift attribute alone gives shift mode with that many days.
        M3uExtras().apply { readAttribute("timeshift", "2") }.channelFields(base).let {
            assertEquals("shift" to 2, it.catchupMode to it.archiveDays)
        }
    }

    @Test fun remoteKeysSwitchChannelsTakeNumbersAndOpenPanelsOnlyWhereAllowed() {
        // A single channel, number 1, is the whole list.
        val live = TvChannel("Info", "http://p/1", "g", number = 1)
        val steps = mutableListOf<Int>()
        var listOpened = 0
        val osd = mutableStateOf("")
        val panel = mutableStateOf<String?>(null)
        val title = mutableStateOf("")
        val hint = mutableStateOf("")
        val items = mutableStateOf<List<PanelItem>>(emptyList())
        val resize = mutableStateOf(0)
        val controls = mutableStateOf(true)
        val digits = mutableStateOf("")
        // Calls the real key handler with state the test can read back; steps records channel
        // steps and listOpened counts channel-list openings. The unconfined scope runs launched
        // work on the calling thread, and the result says whether the key was taken.
        fun press(code: Int, programme: TvProgram? = null, fullscreen: Boolean = true) = handleTvKey(
            live, programme, { steps += it }, null, fullscreen, listOf(live), { listOpened++ }, osd, mutableStateOf(0L), panel,
            FakePlayer().player, title, hint, items, resize, mutableStateOf(null), ApplicationProvider.getApplicationContext(),
            mutableStateOf(true), mutableStateOf(0), CoroutineScope(Dispatchers.Unconfined), NorApi("http://127.0.0.1:9"),
            TvPlaylist("l", "Lista", "m3u"), "token", null, {}, {}, controls, digits, mutableStateOf(0L), code,
        )
        // Channel Up steps +1 and Page Down −1.
        assertTrue(press(KeyEvent.KEYCODE_CHANNEL_UP) && press(KeyEvent.KEYCODE_PAGE_DOWN))
        assertEquals(listOf(1, -1), steps)
        // During an archive programme channel and digit keys are taken but do nothing.
        val past = TvProgram("Staro", "10:00", "11:00", 1L, 2L)
        // With an archive programme playing, both keys are taken and nothing changes.
        assertTrue(press(KeyEvent.KEYCODE_CHANNEL_UP, past) && press(KeyEvent.KEYCODE_5, past))
        assertEquals(listOf(1, -1) to "", steps to digits.value)
        // Up to four digits make a number; a fifth starts a new one.
        listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2).forEach { press(it) }
        // The digits so far show with an underscore for the next one.
        assertEquals("12" to "Kanal 12_", digits.value to osd.value)
        // 3 and 4 make 1234, four digits; the fifth digit, 7, starts a new number.
        listOf(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7).forEach { press(it) }
        assertEquals("7", digits.value)
        // Blue: the channel list in full screen, else the picture format (automatski, razvuci, uvećaj, round).
        panel.value = "tracks"
        // In full screen, Blue opens the channel list, hides the controls and closes the panel.
        press(KeyEvent.KEYCODE_PROG_BLUE)
        assertEquals(Triple(1, false, null), Triple(listOpened, controls.value, panel.value))
        // Outside full screen, Blue moves the picture format from 0 to 1, stretch.
        press(KeyEvent.KEYCODE_PROG_BLUE, fullscreen = false)
        assertEquals(1 to "Format slike: razvuci", resize.value to osd.value)
        // From 1, two more presses bring the format back to 0, automatic.
        repeat(2) { press(KeyEvent.KEYCODE_PROG_BLUE, fullscreen = false) }
        assertEquals(0 to "Format slike: automatski", resize.value to osd.value)
        // Red without favourites only tells where they are.
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED))
        assertEquals("Favoriti su dostupni u listi.", osd.value)
        // Green opens the tracks panel and closes it again.
        press(KeyEvent.KEYCODE_PROG_GREEN)
        assertEquals("tracks" to "Titlovi i audio", panel.value to title.value)
        // The tracks panel starts with the picture section even when the player, as here, has no
        // tracks.
        assertEquals(listOf("Slika", "▣  Format slike: automatski"), items.value.take(2).map { it.label })
        // Green a second time closes the panel.
        press(KeyEvent.KEYCODE_PROG_GREEN)
        assertEquals(null, panel.value)
        // Left is not taken, so the key goes on to normal focus movement.
        assertEquals(false, press(KeyEvent.KEYCODE_DPAD_LEFT))
    }

    @Test fun trackRowsListChoicesAndApplyTheChosenOne() {
        // A format with only a MIME type, language and optional label.
        fun format(mime: String, language: String?, label: String? = null) =
            Format.Builder().setSampleMimeType(mime).setLanguage(language).setLabel(label).build()
        // One group with the track at selected flagged as playing; selected = −1 marks none, and
        // each track is supported unless supported says otherwise.
        fun group(vararg formats: Format, selected: Int = 0, supported: IntArray = IntArray(formats.size) { C.FORMAT_HANDLED }) =
            Tracks.Group(TrackGroup(*formats), false, supported, BooleanArray(formats.size) { it == selected })
        // Four audio tracks: a labelled one, an English one, one with undetermined language in
        // AC-3, and a German one the device cannot play.
        val audio = group(format(MimeTypes.AUDIO_AAC, "bs", "Glavni"), format(MimeTypes.AUDIO_AAC, "en"), format(MimeTypes.AUDIO_AC3, "und"),
            format(MimeTypes.AUDIO_AAC, "de"), supported = intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED, C.FORMAT_HANDLED, C.FORMAT_UNSUPPORTED_TYPE))
        // One subtitle track that is not selected, so subtitles count as off.
        val text = group(format(MimeTypes.TEXT_VTT, "hr"), selected = -1)
        val fake = FakePlayer(Tracks(listOf(audio, text)))
        val done = mutableListOf<String>()
        // Each chosen row reports its message to done.
        val rows = trackItems(fake.player) { done += it }
        // A label wins over the language name; an undetermined language becomes "Audio" with its
        // 1-based position, 3; the unplayable German track gets no row.
        assertEquals(listOf("Audio", "Automatski", "Glavni", "English", "Audio 3", "Titlovi", "Isključeni", "Croatian"), rows.map { it.label })
        // Automatic is checked because no override is set, even though the first track is playing;
        // Off is checked because no subtitle is selected.
        assertEquals(listOf("Automatski", "Isključeni"), rows.filter { it.checked }.map { it.label })
        assertTrue(hasTrackChoices(fake.player))
        rows.first { it.label == "English" }.action!!()
        // Choosing English sets an override on the audio group with its index, 1.
        assertEquals(1, fake.params.overrides.getValue(audio.mediaTrackGroup).trackIndices.single())
        rows.first { it.label == "Croatian" }.action!!()
        rows.first { it.label == "Isključeni" }.action!!()
        // Choosing Off after Croatian disables the text track type as a whole.
        assertTrue(C.TRACK_TYPE_TEXT in fake.params.disabledTrackTypes)
        // One message per chosen row, in order.
        assertEquals(listOf("Audio: English", "Titlovi: Croatian", "Titlovi isključeni"), done)
        // One audio track and no subtitles: nothing to choose.
        assertEquals(false, hasTrackChoices(FakePlayer(Tracks(listOf(group(format(MimeTypes.AUDIO_AAC, "bs"))))).player))
    }

    @Test fun mediaItemTypeAndDrmFromTheChannel() {
        // A ClearKey licence given as key id and key in hex, separated by a colon.
        val clearKey = TvChannel("K", "http://p/k.m3u8", "g", drmScheme = "clearkey",
            drmLicense = "0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210")
        // A .m3u8 URL played live gets the HLS MIME type.
        val item = tvMediaItem(clearKey.url, true, clearKey)
        assertEquals(MimeTypes.APPLICATION_M3U8, item.localConfiguration!!.mimeType)
        val drm = item.localConfiguration!!.drmConfiguration!!
        assertEquals(C.CLEARKEY_UUID, drm.scheme)
        // The licence URI is the prefix followed by URL-safe Base64 of a ClearKey JSON licence.
        val json = String(Base64.decode(drm.licenseUri.toString().removePrefix("nor-clearkey:"), Base64.URL_SAFE))
        // Key id and key turn from hex into unpadded URL-safe Base64, in a temporary licence.
        assertEquals("{\"keys\":[{\"kty\":\"oct\",\"kid\":\"ASNFZ4mrze8BI0VniavN7w\",\"k\":\"_ty6mHZUMhD-3LqYdlQyEA\"}],\"type\":\"temporary\"}", json)
        // A Widevine channel keeps its licence URL and request headers as given; .mpd before a
        // query still means DASH.
        val widevine = TvChannel("W", "http://p/w.mpd?t=1", "g", drmScheme = "widevine", drmLicense = "https://lic/x", drmHeaders = mapOf("X-Token" to "1"))
        tvMediaItem(widevine.url, false, widevine).localConfiguration!!.let {
            assertEquals(MimeTypes.APPLICATION_MPD, it.mimeType)
            assertEquals(Triple(C.WIDEVINE_UUID, "https://lic/x", mapOf("X-Token" to "1")),
                Triple(it.drmConfiguration!!.scheme, it.drmConfiguration!!.licenseUri.toString(), it.drmConfiguration!!.licenseRequestHeaders))
        }
        // An archive (not live) .ts item is left to the player to recognise; a channel without DRM has none.
        tvMediaItem("http://p/timeshift/1.ts", false, TvChannel("T", "http://p/1", "g")).localConfiguration!!.let {
            // The .ts item played as archive gets no MIME type, and a channel without DRM data
            // gets no DRM configuration.
            assertEquals(null to null, it.mimeType to it.drmConfiguration)
        }
    }
}
