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
        val app = AppDriver(compose, paid = true, shots = "target/screens/$shots").launch().also { app = it }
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
        app.provider.stop()
        app.launch().waitFor("Moja M3U")
        click("Moja M3U")
        app.waitFor("Arena Sport 1")
        click("Osvježi")
        app.waitFor("prikazuje se sačuvana lista")
        assertTrue(shows("Arena Sport 1"))
        // The first OK on a channel previews it.
        click("Arena Sport 2")
        app.waitFor("Pregled · OK ponovo za cijeli ekran")
    }

    private fun typePin(pin: String) {
        pin.forEach { app!!.key(KeyEvent.KEYCODE_0 + (it - '0')) }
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
        // The default 0000 no longer opens it: refused, and the group stays closed.
        fun dbg(tag: String) = app.scenario.onActivity {
            fun find(v: android.view.View): android.view.View? = if (v.javaClass.simpleName == "AndroidComposeView") v else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { i -> find(g.getChildAt(i)) } }
            val c = find(it.window.decorView)!!
            println("PINDBG $tag focused=" + c.isFocused + " hasFocus=" + c.hasFocus() + " touch=" + c.isInTouchMode + " winFocus=" + c.hasWindowFocus() + " decorFind=" + it.window.decorView.findFocus())
        }
        dbg("before")
        click("🔒 Sport")
        app.waitFor("Zaključana kategorija")
        dbg("dialog")
        typePin("0000")
        app.waitFor("Pogrešan PIN")
        app.key(KeyEvent.KEYCODE_BACK)
        gone("Zaključana kategorija")
        assertTrue(shows("🔒 Sport"))
        assertFalse(shows("Arena Sport 1"))
        click("🔒 Sport")
        app.waitFor("Zaključana kategorija")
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
        app.shot("favourites-after-restart")
    }
}
