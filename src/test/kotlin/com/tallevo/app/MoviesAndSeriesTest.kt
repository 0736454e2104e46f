/*
 * Drives the app's movie and series screens end to end under Robolectric, then checks the helpers
 * behind those screens directly. The long test pairs a list through the phone-side form, dismisses
 * the line's expiry notice, filters and searches the movie grid, and plays a title long enough for
 * ResumeStore to record a point. It then checks that the point appears on the info panel and in
 * the continue-watching category, and repeats the same path for a series through its episode list.
 * The smaller tests cover season ordering, ResumePoint and formatPlayTime arithmetic,
 * ResumeStore's keep-or-clear rules, and NorApi's item info and episode loading against the
 * AppDriver servers. Each test that builds an AppDriver stores it in app, so tearDown closes it
 * even after a failed assertion.
 */
package com.tallevo.app

import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/** Job 11: movies and series of an Xtream list, from MainActivity against the stand-ins, then their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoviesAndSeriesTest {
    /**
     * createEmptyComposeRule launches nothing itself; AppDriver.launch starts the activity, and
     * the rule only finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stays null in tests that build no driver, which is why tearDown uses a safe call.
     */
    private var app: AppDriver? = null

    @After fun tearDown() { app?.close() }

    /**
     * Matching defaults to substring here, so a short label also matches every longer text that
     * contains it.
     */
    private fun nodes(text: String, substring: Boolean = true) = compose.onAllNodesWithText(text, substring)
    private fun shown(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first match in tree order, exact by default so a short label does not land on a
     * longer text that contains it.
     */
    private fun click(text: String, substring: Boolean = false) = nodes(text, substring)[0].performClick()
    /**
     * Top edge in root coordinates of the first match, used only to compare the vertical order of
     * rows.
     */
    private fun top(text: String) = nodes(text).fetchSemanticsNodes()[0].boundsInRoot.top

    /** Plays the item for a minute's worth of ◀▶ seeks and waits for the player to store its resume point. */
    private fun watchAMinuteOf(app: AppDriver, file: String) {
        // Six right presses are meant to add up to one minute, so each seek is 10 s (6 × 10 s = 60
        // s); the later "nastavi od 1:00" checks depend on that total.
        repeat(6) { app.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        // Points are keyed by stream URL, and only the file suffix is known here, so the match is
        // by suffix; the key presses do not write the point themselves, hence the polling for up
        // to 20 s.
        compose.waitUntil(20_000) { ResumeStore.points.keys.any { it.endsWith(file) } }
        app.shot("resume-point-stored")
        app.key(KeyEvent.KEYCODE_BACK)
    }

    @Test fun moviesAndSeriesShowPlayAndResume() {
        // The driver is copied into the field before anything can fail, so tearDown still closes
        // it.
        val app = AppDriver(compose, paid = true, shots = "movies").launch().also { app = it }
        // The pairing code notice shows that the app is waiting for the phone form.
        app.waitFor("Kod važi 15 minuta")
        // xtreamList returns the form fields as pairs, spread into the vararg.
        app.savePlaylistOnPhone(*app.xtreamList())
        app.waitFor("Moj Xtream")
        click("Moj Xtream")
        app.waitFor("Linija uskoro ističe")
        // The line's expiry notice takes focus within a second; Back closes it.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasAnyDescendant(hasText("OK ili Nazad", substring = true))).fetchSemanticsNodes().isNotEmpty() }
        app.key(KeyEvent.KEYCODE_BACK)

        // Movies: poster grid of the VOD list by its categories (the adult one locked), searchable.
        click("Filmovi")
        // The header shows the category and its count: all five movies before any filter.
        app.waitFor("FILMOVI  ·  5")
        listOf("Akcija", "Drama", "Domaći filmovi", "Adult 18+", "Noćna vožnja", "Granica", "NOVO").forEach { assertTrue(it, shown(it)) }
        click("Drama")
        app.waitFor("DRAMA  ·  2")
        // Drama narrows the grid to two titles, one of them "Ljeto u gradu", and "Granica" drops
        // out.
        assertTrue(shown("Ljeto u gradu") && !shown("Granica"))
        // Going back to "Sve" before searching makes the search count run over the whole list, not
        // just Drama.
        click("Sve")
        click("Traži")
        // The search field is the only node with a set-text action on this screen; "most" leaves
        // one of the five titles.
        compose.onNode(hasSetTextAction()).performTextInput("most")
        app.waitFor("FILMOVI  ·  1")
        assertFalse(shown("Noćna vožnja"))
        click("Zatvori")
        app.waitFor("FILMOVI  ·  5")

        // Selecting shows the item info; OK on it plays; leaving part-way stores the resume point.
        click("Noćna vožnja")
        app.waitFor("Taksista jedne noći vozi neobičnog putnika")
        // These fields come from the provider's item info: year, genres, duration, and a
        // star-prefixed rating.
        listOf("2021", "Akcija, Triler", "01:44:00", "★ 7.3").forEach { assertTrue(it, shown(it)) }
        click("Noćna vožnja")
        // The player's key hint is the sign that playback has started.
        app.waitFor("OK · meni")
        watchAMinuteOf(app, "/2001.mp4")
        // The info panel now shows the stored 1:00 against the provider's duration of 1:44:00.
        app.waitFor("▶ nastavi od 1:00 / 1:44:00")
        click("Nastavi gledati", substring = true)
        app.waitFor("NASTAVI GLEDATI  ·  1")
        click("Noćna vožnja")
        // Opening the title from continue-watching starts at the stored point, and the player
        // announces the position.
        app.waitFor("▶ Nastavljeno od 1:00")
        app.key(KeyEvent.KEYCODE_BACK)

        // Series: the grid, the info, OK opens the episodes by season, OK plays one and it resumes.
        click("Serije")
        app.waitFor("SERIJE  ·  2")
        click("Komšiluk")
        app.waitFor("Svakodnevica stanara jedne zgrade")
        click("Komšiluk")
        app.waitFor("EPIZODE  ·  3")
        // Episodes are ordered by season, then by episode, so their top edges increase in that
        // order.
        assertTrue(top("S01E01  Novi stanar") < top("S01E02  Lift") && top("S01E02  Lift") < top("S02E01  Kućni savjet"))
        // As with posters, the first click selects the episode row and the second one plays it.
        click("S02E01", substring = true)
        click("S02E01", substring = true)
        app.waitFor("OK · meni")
        watchAMinuteOf(app, "/50201.mkv")
        app.waitFor("▶ nastavi od 1:00 / 45:00")
        click("← Serije")
        app.waitFor("SERIJE  ·  2")
        click("Nastavi gledati", substring = true)
        app.waitFor("NASTAVI GLEDATI  ·  1")
        // The in-progress episode brings its series into continue-watching, and the series is
        // listed rather than the episode; "Luka" does not appear there.
        assertTrue(shown("Komšiluk") && !shown("Luka"))
    }

    @Test fun seasonsSortAsNumbersWithNamedSeasonsLast() {
        // linkedMapOf keeps the scrambled insertion order, so the result comes from the
        // comparator: "10" sorts after "2" as a number, and the named season sorts after every
        // number.
        val seasons = linkedMapOf("10" to 0, "Specijal" to 0, "2" to 0, "1" to 0)
        assertEquals(listOf("1", "2", "10", "Specijal"), seasons.entries.sortedWith(SeasonKeyComparator()).map { it.key })
    }

    @Test fun resumePointFractionAndText() {
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        // fraction is position over duration: 30 s of 60 s gives 0.5.
        assertEquals(0.5f, ResumePoint(30_000, 60_000, 0, null).fraction)
        // A zero duration gives 0 rather than a division by zero.
        assertEquals(0f, ResumePoint(30_000, 0, 0, null).fraction)
        // A position past the end (90 s of 60 s) is capped at 1.
        assertEquals(1f, ResumePoint(90_000, 60_000, 0, null).fraction)
        // 3,723,000 ms is 1 h 2 min 3 s, so the hour field appears only when it is non-zero, as
        // the 4:05 case shows.
        assertEquals("1:02:03", formatPlayTime(3_723_000))
        assertEquals("4:05", formatPlayTime(245_000))
        // Negative times come out as 0:00.
        assertEquals("0:00", formatPlayTime(-5_000))

        // The URL is the key in ResumeStore, and the kind "movie" is what makes the item able to
        // hold a point.
        val movie = TvChannel("Film", "http://p/movie/u/p/1.mp4", "Drama", kind = "movie")
        ResumeStore.save(context, movie, 3_723_000, 6_240_000)
        assertEquals("▶ nastavi od 1:02:03 / 1:44:00", resumeText(movie))
        ResumeStore.save(context, movie, 29_000, 6_240_000) // under 30 s clears it
        assertNull(resumeText(movie))
        ResumeStore.save(context, movie, 600_000, 6_240_000)
        // 6,000,000 of 6,240,000 is about 96.2 %, and the save removes the earlier 10-minute point
        // instead of only skipping the new one.
        ResumeStore.save(context, movie, 6_000_000, 6_240_000) // past 95 % clears it
        assertNull(resumeText(movie))

        val live = TvChannel("Kanal", "http://p/live/1.ts", "Sport")
        ResumeStore.save(context, live, 600_000, 6_240_000)
        // An item with no kind counts as live, so the save stores nothing under its URL.
        assertNull(ResumeStore.points[live.url])
        // The series entry's URL is the placeholder "series:7"; progress is found through episodes
        // with the same seriesId.
        val series = TvChannel("Serija", "series:7", "Drama", seriesId = "7", kind = "series")
        assertFalse(ResumeStore.inProgress(series))
        ResumeStore.save(context, TvChannel("S01E01", "http://p/series/u/p/70.mp4", "Sezona 1", seriesId = "7", kind = "episode"), 600_000, 2_700_000)
        assertTrue(ResumeStore.inProgress(series))
        // The episode's point marks the series as in progress, but the series entry has no resume
        // text of its own.
        assertNull(resumeText(series))
    }

    /**
     * NorApi calls are suspending, so the whole test runs inside runBlocking and never touches the
     * UI.
     */
    @Test fun itemInfoFieldsFromTheProvider() = runBlocking {
        val app = AppDriver(compose, paid = true).also { app = it }
        val api = NorApi(app.backend.baseUrl())
        val pairing = api.createPairing("t3-info")
        app.savePlaylistOnPhone(*app.xtreamList())
        // pollPairing yields a token only after the phone form has been saved, so the three calls
        // must run in this order.
        val token = checkNotNull(api.pollPairing(pairing))
        val list = api.playlists(token).first()
        val host = app.provider.baseUrl()

        val movie = api.loadMovies(list, token).first { it.name == "Noćna vožnja" }
        val movieInfo = checkNotNull(api.itemInfo(list, movie, token))
        // The cover is compared separately because its URL starts with the provider server's
        // address, which is only known at run time.
        assertEquals(ItemInfo("Taksista jedne noći vozi neobičnog putnika kroz grad.", "2021", "7.3", "Akcija, Triler", "01:44:00", null), movieInfo.copy(cover = null))
        assertTrue(movieInfo.cover.orEmpty().startsWith(host))
        // Without a stream id the id comes from the URL; an unknown id gives no info.
        assertEquals("2021", api.itemInfo(list, movie.copy(streamId = null), token)?.year)
        assertNull(api.itemInfo(list, movie.copy(streamId = "9999"), token))

        val series = api.loadSeries(list, token).first { it.name == "Komšiluk" }
        val info = checkNotNull(api.itemInfo(list, series, token))
        assertEquals(listOf("Svakodnevica stanara jedne zgrade.", "2022", "8.0", "Komedija", null), listOf(info.plot, info.year, info.rating, info.genre, info.duration))
        assertTrue(info.cover.orEmpty().startsWith(host))
        val episodes = api.loadEpisodes(list, series, token)
        assertEquals(listOf("S01E01  Novi stanar", "S01E02  Lift", "S02E01  Kućni savjet"), episodes.map { it.name })
        // Episodes carry no item info of their own.
        assertNull(api.itemInfo(list, episodes[0], token))
    }
}
