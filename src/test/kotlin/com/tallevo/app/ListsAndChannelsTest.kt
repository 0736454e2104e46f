package com.tallevo.app

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 4-7: lists home, live channels, locked groups and favourites, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListsAndChannelsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: AppDriver? = null

    @After fun tearDown() { app?.close() }

    /** Paid, paired, with these lists saved on the phone; waits for the lists home. */
    private fun start(shots: String, vararg lists: AppDriver.() -> Array<Pair<String, String>>): AppDriver {
        val app = AppDriver(compose, paid = true, shots = shots).launch().also { app = it }
        app.waitFor("Kod važi 15 minuta")
        val names = lists.map { list -> app.list().also { app.savePlaylistOnPhone(*it) }.first().second }
        names.forEach { app.waitFor(it) }
        return app
    }

    private fun click(text: String) = compose.onAllNodesWithText(text, substring = true)[0].performClick()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun gone(text: String) = compose.waitUntil(10_000) { !shows(text) }

    /** The category buttons in the left column, top to bottom. */
    private fun groups(): List<String> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.left < 280 && it.boundsInRoot.top > 120 }
        .sortedBy { it.boundsInRoot.top }
        .mapNotNull { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.firstOrNull()?.text }

    /** The channel rows in the middle column, top to bottom (names). */
    private fun rows(): List<String> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.left in 280f..680f && it.boundsInRoot.top > 120 }
        .sortedBy { it.boundsInRoot.top }
        .mapNotNull { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }.firstOrNull { it.toIntOrNull() == null } }

    private val installationId get() = DeviceIdentity.get(app!!.context)

    @Test fun listsHome() {
        val app = start("lists-home", { m3uList() }, { xtreamList() })
        app.waitFor("2 liste povezane s nalogom").waitFor("ističe ")
        // A list added on the portal shows after "Provjeri naloge", and the index is cached.
        app.savePlaylistOnPhone("name" to "Treća lista", "m3u_url" to app.provider.baseUrl() + "/kanali.m3u")
        click("Provjeri naloge")
        app.waitFor("Treća lista").waitFor("3 liste povezane s nalogom")
        compose.waitUntil(10_000) { runBlocking { PlaylistCache.readPlaylistIndex(app.context) }?.map { it.name } == listOf("Moja M3U", "Moj Xtream", "Treća lista") }
        click("Podešavanja")
        app.waitFor("Nazad na daljinskom")
        click("Nazad")
        // Remote: the first key focuses the screen, then down to the first list and OK opens it.
        app.waitFor("Moje liste").key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER)
        app.waitFor("Info 24 HD")
        click("Liste")
        app.waitFor("Moje liste")
        click("Izlaz")
        var finishing = false
        app.scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
        app.scenario.close()
        // Started again with the backend unreachable: the lists come from the encrypted index.
        app.backend.stop()
        app.launch().waitFor("Treća lista").waitFor("Moj Xtream")
        val restarted = stubs.Backend(AppDriver.BACKEND_PORT, app.dataDir, app.provider.baseUrl()).apply { start() }
        try {
            click("Poveži drugi nalog")
            app.waitFor("Kod važi 15 minuta")
            // One new code, not two racing for the screen while the phone confirms the other.
            assertEquals(1, restarted.received().count { it.startsWith("POST /api/tv/pairings") })
        } finally {
            restarted.stop()
        }
    }

    @Test fun liveChannels() {
        val app = start("live-channels", { m3uList() }, { xtreamList() })
        // The portal hides "Regionalni" and puts Sport before Informativni.
        app.backend.setKindPrefs(installationId, "Moja M3U", "live", listOf("Regionalni"), listOf("Sport", "Informativni"), emptyList(), true)
        click("Moja M3U")
        app.waitFor("Arena Sport 1")
        compose.waitUntil(10_000) { groups().take(3) == listOf("Sve", "Sport", "Informativni") }
        assertFalse(shows("Regionalna TV") || shows("#####"))
        // The M3U's own numbers (tvg-chno; 3 was the separator) and its catch-up channels.
        assertTrue(compose.onAllNodes(hasText("Arena Sport 1") and hasText("4")).fetchSemanticsNodes().isNotEmpty())
        click("Arhiva")
        app.waitFor("Svi kanali")
        gone("Crtani Kanal")
        assertTrue(shows("Vijesti Plus") && shows("Kino Klub"))
        click("Svi kanali")
        // Search by name, then by a programme title that no channel name holds.
        click("Traži")
        compose.onNode(hasSetTextAction()).performTextInput("arena")
        compose.waitUntil(10_000) { rows() == listOf("Arena Sport 1", "Arena Sport 2") }
        app.shot("search-name")
        compose.onNode(hasSetTextAction()).performTextReplacement("Košarka")
        compose.waitUntil(10_000) { rows() == listOf("Arena Sport 1", "Arena Sport 2") && shows("Košarka: ABA liga") }
        app.shot("search-programme")
        click("Zatvori")
        // The Xtream list: categories and live streams from player_api, the adult group locked.
        click("Liste")
        click("Moj Xtream")
        app.waitFor("Kino Klub").waitFor("🔒 XXX 18+")
        assertTrue(compose.onAllNodes(hasText("Info 24 HD") and hasText("1")).fetchSemanticsNodes().isNotEmpty())
        // Started again with the provider gone: the list opens from the encrypted cache; a refresh keeps it.
        app.scenario.close()
        val port = java.net.URI(app.provider.baseUrl()).port
        app.provider.stop()
        app.launch().waitFor("Moja M3U")
        click("Moja M3U")
        app.waitFor("Arena Sport 1")
        click("Osvježi")
        app.waitFor("prikazuje se sačuvana lista")
        // The provider back: the refresh goes through, and the first OK on a channel previews it.
        val provider = stubs.Provider(port, app.dataDir).apply { start() }
        try {
            click("Osvježi")
            gone("prikazuje se sačuvana lista")
            click("Arena Sport 2")
            app.waitFor("Pregled · OK ponovo za cijeli ekran")
        } finally {
            provider.stop()
        }
    }

    /** The PIN dialog shows; its keypad takes focus after 120 ms (the test clock moves only with frames). */
    private fun typePin(pin: String) {
        app!!.waitFor("Zaključana kategorija")
        compose.mainClock.advanceTimeBy(400)
        pin.forEach { app!!.key(KeyEvent.KEYCODE_0 + (it - '0')) }
        app!!.waitFor("●".repeat(pin.length))
        compose.onAllNodesWithText("OK")[0].performClick()
    }

    @Test fun lockedGroups() {
        val app = start("locked-groups", { m3uList() })
        // The portal locks Sport (first in its order) and sets the PIN 2580 (salted hash); adult groups stay locked too.
        app.backend.setKindPrefs(installationId, "Moja M3U", "live", emptyList(), listOf("Sport"), listOf("Sport"), true)
        app.backend.setPin(installationId, "2580")
        click("Moja M3U")
        app.waitFor("🔒 Sport").waitFor("🔒 Filmovi: Adult")
        assertFalse(shows("Arena Sport 1"))
        // Remote: down to "Sve", down to "🔒 Sport"; OK asks for the PIN. The default 0000 is refused now.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER)
        typePin("0000")
        app.waitFor("Pogrešan PIN")
        app.key(KeyEvent.KEYCODE_BACK)
        gone("Zaključana kategorija")
        assertTrue(shows("🔒 Sport"))
        assertFalse(shows("Arena Sport 1"))
        click("🔒 Sport")
        typePin("2580")
        app.waitFor("SPORT  ·  2").waitFor("Arena Sport 1")
        assertFalse(shows("🔒"))
    }

    @Test fun favourites() {
        val app = start("favourites", { m3uList() })
        click("Moja M3U")
        app.waitFor("Vijesti Plus")
        // A long press in the list, then the red key on the focused row.
        compose.onAllNodesWithText("Vijesti Plus", substring = true)[0].performTouchInput { longClick() }
        app.waitFor("Dodano u favorite: Vijesti Plus")
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.key(KeyEvent.KEYCODE_PROG_RED)
        app.waitFor("Dodano u favorite: Info 24 HD")
        click("★ Favoriti")
        compose.waitUntil(10_000) { rows() == listOf("Vijesti Plus", "Info 24 HD") }
        // Blue starts moving the focused Info 24 HD, up moves it, OK ends the move.
        app.key(KeyEvent.KEYCODE_PROG_BLUE).key(KeyEvent.KEYCODE_DPAD_UP).key(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitUntil(10_000) { rows() == listOf("Info 24 HD", "Vijesti Plus") }
        // Kept after a restart, in that order; red removes one.
        app.scenario.close()
        app.launch().waitFor("Moja M3U")
        click("Moja M3U")
        app.waitFor("★ Favoriti")
        click("★ Favoriti")
        compose.waitUntil(10_000) { rows() == listOf("Info 24 HD", "Vijesti Plus") }
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_PROG_RED)
        app.waitFor("Uklonjeno iz favorita: Info 24 HD")
        compose.waitUntil(10_000) { rows() == listOf("Vijesti Plus") }
    }

    /** The stand-ins without the app: an account paired by the phone page, and the app's client for it. */
    private class Account : AutoCloseable {
        private val data = java.nio.file.Paths.get("stubs", "data")
        val provider = stubs.Provider(0, data).apply { start() }
        val backend = AppDriver.PaidBackend(0, data, provider.baseUrl(), true).apply { start() }
        val api = NorApi(backend.baseUrl())
        val installationId = "test-" + System.nanoTime()
        private val pairing = runBlocking { api.createPairing(installationId) }
        val token: String by lazy { runBlocking { checkNotNull(api.pollPairing(pairing)) } }

        init { stubs.FakeAndroidKeyStore.install() }

        fun save(vararg fields: Pair<String, String>): TvPlaylist {
            val form = okhttp3.FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
            val request = okhttp3.Request.Builder().url(checkNotNull(backend.lastPairUrl())).post(form).build()
            val id = okhttp3.OkHttpClient().newCall(request).execute().use { it.header("X-Playlist-Id")!! }
            return TvPlaylist(id, fields.toMap()["name"].orEmpty(), if (fields.any { it.first == "xtream_host" }) "xtream" else "m3u")
        }

        override fun close() {
            backend.stop()
            provider.stop()
        }
    }

    @Test fun m3uParsing() = Account().use { account ->
        val list = account.save("name" to "Tekst", "m3u_text" to """
            #EXTM3U url-tvg="http://epg.example/a.xml,http://epg.example/b.xml"
            #EXTINF:-1 tvg-id="a.ba" tvg-name="A, B" tvg-chno="7" group-title="Vijesti" catchup="flussonic" catchup-days="2",Kanal A
            #EXTVLCOPT:http-user-agent=Agent/1
            #EXTVLCOPT:http-referrer=http://ref.example/
            http://s.example/a/index.m3u8
            #EXTINF:-1 group-title="Sport",===== SPORT =====
            http://s.example/separator.ts
            #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            #KODIPROP:inputstream.adaptive.license_key=https://lic.example/wv|X-Token=abc%20d
            #EXTINF:-1 group-title="Sport" catchup-source="?utc={utc}",Kanal B
            #EXTGRP:Premium
            http://s.example/b.mpd|User-Agent=Pipe%2F2&Referer=http://p.example/
            #EXTINF:-1 tvg-logo="ftp://logo.example/c.png",
            rtsp://s.example/c
            #EXTINF:-1,Bez adrese
            ftp://s.example/d
            #EXTINF:-1 group-title="Filmovi",Film
            http://s.example/film.mp4
        """.trimIndent())
        val channels = runBlocking { account.api.loadChannels(list, account.token) }
        assertEquals(listOf("Kanal A", "Kanal B", "Kanal 3", "Film"), channels.map { it.name })
        val (a, b, c, film) = channels
        assertEquals(listOf(7, 2, 3, 4), channels.map { it.number })
        assertEquals(listOf("Vijesti", "Premium", "Kanali", "Filmovi"), channels.map { it.group })
        assertEquals("a.ba", a.epgId)
        assertEquals(mapOf("User-Agent" to "Agent/1", "Referer" to "http://ref.example/"), a.headers)
        assertEquals("flussonic" to 2, a.catchupMode to a.archiveDays)
        assertEquals("http://s.example/b.mpd", b.url)
        assertEquals(mapOf("User-Agent" to "Pipe/2", "Referer" to "http://p.example/"), b.headers)
        assertEquals(listOf("widevine", "https://lic.example/wv"), listOf(b.drmScheme, b.drmLicense))
        assertEquals(mapOf("X-Token" to "abc d"), b.drmHeaders)
        assertEquals(listOf("default", "?utc={utc}", 7), listOf(b.catchupMode, b.catchupSource, b.archiveDays))
        assertEquals(listOf(null, null, 0), listOf(c.logo, c.drmScheme, c.archiveDays))
        assertEquals(listOf("movie", null), listOf(film.kind, a.kind))
        assertEquals("http://epg.example/a.xml", account.api.listEpgUrl(list.id))
    }

    @Test fun xtreamParsing() = Account().use { account ->
        val host = account.provider.baseUrl()
        val xtream = account.save("name" to "X", "xtream_host" to "$host/", "xtream_user" to "tallevo", "xtream_pass" to "tv-2024")
        val getPhp = account.save("name" to "G", "m3u_url" to "$host/get.php?username=tallevo&password=tv-2024&type=m3u_plus")
        fun shapedLinks(pass: String) = (101..103).map { TvChannel("K$it", "$host/tallevo/$pass/$it.ts", "Kanali") }
        fun shapedList(pass: String) = account.save("name" to pass, "m3u_text" to shapedLinks(pass).joinToString("\n") { it.url })
        val shaped = shapedList("tv-2024")
        val wrong = shapedList("pogresna")
        val m3u = account.save("name" to "M", "m3u_url" to "$host/kanali.m3u")
        runBlocking {
            val channels = account.api.loadChannels(xtream, account.token)
            // Categories by id, the separator row skipped, the provider's numbers, archive days.
            assertEquals(13, channels.size)
            assertFalse(channels.any { it.name.startsWith("#") })
            val info = channels.first()
            assertEquals(listOf("Info 24 HD", "Informativni", "101", "info24.ba", 3, 1), listOf(info.name, info.group, info.streamId, info.epgId, info.archiveDays, info.number))
            assertEquals("$host/live/tallevo/tv-2024/101.ts", info.url)
            assertEquals(4, channels.first { it.name == "Arena Sport 1" }.number)
            assertEquals("XXX 18+", channels.last().group)
            // A get.php link is read as Xtream from the start; an M3U of Xtream-shaped links once player_api confirms it.
            assertTrue(account.api.source(getPhp, account.token).isXtream)
            assertEquals(channels.map { it.url }, account.api.loadChannels(getPhp, account.token).map { it.url })
            assertTrue(account.api.recognizeXtream(shaped, shapedLinks("tv-2024"), account.token))
            assertEquals(channels.map { it.url }, account.api.loadChannels(shaped, account.token).map { it.url })
            assertFalse(account.api.recognizeXtream(wrong, shapedLinks("pogresna"), account.token))
            assertFalse(account.api.recognizeXtream(m3u, account.api.loadChannels(m3u, account.token), account.token))
            // The line's expiry: about 20 h ahead for Xtream, none for a plain M3U.
            val expiry = checkNotNull(account.api.providerExpiry(xtream, account.token))
            assertTrue(expiry - System.currentTimeMillis() in 19 * 3_600_000L..21 * 3_600_000L)
            assertEquals(null, account.api.providerExpiry(m3u, account.token))
        }
    }

    @Test fun categoryArrangementAndHiding() {
        val prefs = CategoryPrefs.fromJson(com.google.gson.JsonParser.parseString(
            """{"lists":{"pl1":{"live":{"hidden":["Regionalni",{}],"order":["Sport","Informativni"],"locked":["Film"]}}}}"""
        ).asJsonObject).forList("pl1", TvContentKind.LIVE)
        assertEquals(setOf("Regionalni"), prefs.hidden)
        assertTrue(prefs.lockAdult)
        assertEquals(KindPrefs.DEFAULT, CategoryPrefs().forList("pl1", TvContentKind.MOVIES))
        // The saved order first, the rest by name whatever the case.
        assertEquals(listOf("Sport", "Informativni", "dječji", "Film", "Zabava"), prefs.arrange(listOf("Zabava", "Film", "Informativni", "dječji", "Sport")))
        // Locked groups join the list even without visible channels; unlocking lifts every lock.
        var asked: String? = null
        var opened: String? = null
        val rules = CategoryRules(prefs, false, listOf("Film", "XXX 18+"), onRequestUnlock = { asked = it })
        assertEquals(listOf("Sport", "Film", "XXX 18+"), rules.groupsFor(listOf("XXX 18+", "Sport")))
        rules.requestCategory("Film") { opened = it }
        rules.requestCategory("Sport") { opened = it }
        assertEquals("Film" to "Sport", asked to opened)
        assertFalse(CategoryRules(prefs, true, listOf("Film"), {}).isLockedNow("Film"))
        // Hidden stays out even when unlocked; locked and adult groups pass only when unlocked.
        val unlocked = androidx.compose.runtime.mutableStateOf(false)
        fun allowed(group: String, p: KindPrefs = prefs) = isUnlockedOrAllowed(p, unlocked, TvChannel("K", "http://k/$group", group))
        assertEquals(listOf(false, false, false, true), listOf("Regionalni", "Film", "XXX 18+", "Sport").map { allowed(it) })
        assertTrue(allowed("XXX 18+", prefs.copy(lockAdult = false)))
        unlocked.value = true
        assertEquals(listOf(false, true, true), listOf("Regionalni", "Film", "XXX 18+").map { allowed(it) })
        // The special groups follow "Sve", each only when something belongs to it.
        val fresh = TvChannel("Novi film", "http://k/novi.mp4", "Filmovi", kind = "movie", addedAt = System.currentTimeMillis() - 3_600_000)
        val old = TvChannel("Stari film", "http://k/stari.mp4", "Filmovi", kind = "movie", addedAt = System.currentTimeMillis() - 30 * 86_400_000L)
        val favorites = FavoritesState("pl1", listOf("pl1|http://k/stari.mp4"), { _, _ -> })
        assertEquals(listOf("Sve", "★ Favoriti", "🆕 Novo", "Filmovi"), listOf("Sve", "Filmovi").withFavoritesGroup(listOf(fresh, old), favorites))
        assertEquals(listOf("Sve", "Filmovi"), listOf("Sve", "Filmovi").withFavoritesGroup(listOf(old), null))
        ResumeStore.save(androidx.test.core.app.ApplicationProvider.getApplicationContext(), old, 60_000, 600_000)
        assertEquals(listOf("Sve", "▶ Nastavi gledati", "Filmovi"), listOf("Sve", "Filmovi").withFavoritesGroup(listOf(old), null))
        assertEquals(listOf(fresh, old), newestFirst(listOf(old, fresh)))
        assertEquals(listOf(true, false, false), listOf(inGroup(old, "★ Favoriti", favorites), inGroup(fresh, "★ Favoriti", favorites), inGroup(old, "🆕 Novo", favorites)))
    }

    @Test fun pinCheck() = Account().use { account ->
        // No PIN on the account: only 0000.
        assertEquals(listOf(true, false, false), listOf("0000", "1234", "").map { CategoryPrefs().pinMatches(it) })
        account.save("name" to "Lista", "m3u_url" to account.provider.baseUrl() + "/kanali.m3u")
        val token = account.token
        account.backend.setPin(account.installationId, "2580")
        // Set on the portal: SHA-256 of "salt:pin", so 0000 and a near miss are refused.
        val prefs = CategoryPrefs.fromJson(runBlocking { account.api.categoryPrefsJson(token) })
        assertTrue(prefs.pinSalt.isNotEmpty())
        assertEquals(listOf(true, false, false), listOf("2580", "0000", "258").map { prefs.pinMatches(it) })
    }

    @Test fun favouritesOrder() {
        val order = listOf("a|1", "b|1", "a|2", "a|3")
        // Moves swap within one list; the other list's keys keep their places; past the ends nothing moves.
        assertEquals(listOf("a|2", "b|1", "a|1", "a|3"), FavoritesState.moved(order, "a|2", -1))
        assertEquals(listOf("a|1", "b|1", "a|3", "a|2"), FavoritesState.moved(order, "a|2", 1))
        assertEquals(order, FavoritesState.moved(order, "a|1", -1))
        assertEquals(order, FavoritesState.moved(order, "a|3", 1))
        assertEquals(order, FavoritesState.moved(order, "a|9", 1))
        // The favourites group sorts by that order, others last; the same URL in another list is not a favourite.
        val channels = listOf("4", "3", "1", "2").map { TvChannel("K$it", it, "G") }
        val favorites = FavoritesState("a", order, { _, _ -> })
        assertEquals(listOf("1", "2", "3", "4"), favorites.sorted(channels).map { it.url })
        assertTrue(favorites.isFavorite(channels[2]))
        assertFalse(FavoritesState("c", order, { _, _ -> }).isFavorite(channels[2]))
        // Stored in order, each key once.
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        PlaylistCache.setFavorites(context, listOf("a|3", "a|1", "a|3"))
        assertEquals(listOf("a|3", "a|1"), PlaylistCache.favorites(context))
    }

    @Test fun cacheRoundTrip() = runBlocking {
        stubs.FakeAndroidKeyStore.install()
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        val channel = TvChannel(
            "Kanal Š", "http://s.example/a.m3u8", "Vijesti", "7", "http://s.example/l.png", "a.ba", 3, 7, null, null,
            mapOf("User-Agent" to "A/1"), "clearkey", "00:11", mapOf("X" to "y"), "hls", "append", "?utc={utc}", 1_700_000_000_000,
        )
        PlaylistCache.write(context, "pl1", TvContentKind.LIVE, listOf(channel), 1234L)
        assertEquals(CachedPlaylistResult(listOf(channel), 1234L), PlaylistCache.read(context, "pl1", TvContentKind.LIVE))
        assertEquals(null, PlaylistCache.read(context, "pl1", TvContentKind.MOVIES))
        // Encrypted on disk; a changed byte makes the entry unreadable, and it is dropped.
        val file = java.io.File(context.filesDir, "nor_playlist_cache").listFiles()!!.single { it.name.endsWith("_live.bin") }
        val bytes = file.readBytes()
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("s.example"))
        file.writeBytes(bytes.also { it[it.size - 10] = (it[it.size - 10] + 1).toByte() })
        assertEquals(null, PlaylistCache.read(context, "pl1", TvContentKind.LIVE))
        assertFalse(file.exists())
        // The index round-trips and drops the cache of a list no longer on the account.
        val lists = listOf(TvPlaylist("pl2", "Druga", "xtream", listOf("http://e.example/x.xml")))
        PlaylistCache.write(context, "pl1", TvContentKind.LIVE, listOf(channel))
        PlaylistCache.write(context, "pl2", TvContentKind.LIVE, listOf(channel))
        PlaylistCache.writePlaylistIndex(context, lists)
        assertEquals(lists, PlaylistCache.readPlaylistIndex(context))
        assertEquals(null, PlaylistCache.read(context, "pl1", TvContentKind.LIVE))
        assertEquals(listOf(channel), PlaylistCache.read(context, "pl2", TvContentKind.LIVE)?.items)
    }
}
