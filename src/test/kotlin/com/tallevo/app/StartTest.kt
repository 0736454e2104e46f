package com.tallevo.app

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 1-3: start, pairing and the subscription check, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: AppDriver

    /**
     * app is lateinit, so every test must assign it before anything that can fail, or this throws
     * instead of closing the driver.
     */
    @After fun tearDown() = app.close()

    /**
     * Returns the first text node whose whole text is at least four uppercase letters or digits,
     * such as a six-character code "K7QX2M"; "M3U" is too short to match. Null when no such node
     * exists.
     */
    private fun codeOnScreen(): String? = Regex("^[A-Z0-9]{4,}$").let { code ->
        compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
            .map { it.text }.firstOrNull { code.matches(it) }
    }

    @Test fun startShowsSplashThenPairingCode() {
        app = AppDriver(compose).launch()
        app.waitFor("Učitavanje").waitFor("Povezivanje TV-a").waitFor("Kod važi 15 minuta")
        assertNotNull(codeOnScreen())
    }

    @Test fun phoneSavesListThenTokenIsSavedAndUnpaidShowsPaymentScreen() {
        app = AppDriver(compose).launch()
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.waitFor("Pretplata za aplikaciju je istekla")
        assertNotNull(TokenStore.read(app.context))
        app.waitFor("/pay")
    }

    @Test fun recheckAfterPaymentOpensTheLists() {
        app = AppDriver(compose).launch()
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.waitFor("Provjeri ponovo")
        app.backend.paid = true
        compose.onAllNodesWithText("Provjeri ponovo")[0].performClick()
        app.waitFor("Moja M3U")
    }

    @Test fun expiredSubscriptionPlaysNothingUntilARecheckFindsItPaid() {
        app = AppDriver(compose, paid = true).launch()
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.openFromHome("Moja M3U").key(KeyEvent.KEYCODE_DPAD_CENTER, "ok")
        // Re-evaluated on each call, so it counts the provider's "/play/" requests up to that
        // moment.
        val streams = { app.provider.received().count { "/play/" in it } }
        compose.waitUntil(20_000) { streams() > 0 }
        // Unpaid at the next start: "Zadnji kanal" opens the list behind the payment screen, but nothing plays.
        app.scenario.close()
        // Snapshot taken before the unpaid relaunch, so any stream opened behind the payment
        // screen would raise the count.
        val played = streams()
        app.backend.paid = false
        app.launch().waitFor("Pretplata za aplikaciju je istekla")
        // Advances both the Compose clock and real time by about three seconds so that delayed
        // playback would have had time to start.
        repeat(30) { compose.mainClock.advanceTimeBy(100); Thread.sleep(100) }
        assertEquals(played, streams())
        app.backend.paid = true
        compose.onAllNodesWithText("Provjeri ponovo")[0].performClick()
        compose.waitUntil(20_000) { streams() > played }
    }

    @Test fun expiredCodeIsReplacedByANewOne() {
        app = AppDriver(compose).launch()
        app.waitFor("Kod važi 15 minuta")
        val first = codeOnScreen()
        // Sixteen minutes is past the code's 15-minute lifetime, so the TV's next poll finds the
        // code expired and must ask for a new one.
        app.backend.advanceClock(16 * 60_000L)
        compose.waitUntil(20_000) { codeOnScreen().let { it != null && it != first } }
        app.shot("new-code")
        assertNotEquals(first, codeOnScreen())
    }

    @Test fun unreachableServerShowsMessageAndRetryWorks() {
        app = AppDriver(compose)
        app.backend.stop()
        app.launch().waitFor("Pokušaj ponovo")
        // A new backend on the same port, data folder and provider address, so the retry reaches
        // it at the address the app already uses; it is stopped in finally to free the port.
        val restarted = stubs.Backend(AppDriver.BACKEND_PORT, app.dataDir, app.provider.baseUrl())
        restarted.start()
        try {
            compose.onAllNodesWithText("Pokušaj ponovo")[0].performClick()
            app.waitFor("Kod važi 15 minuta")
        } finally {
            restarted.stop()
        }
    }

    @Test fun revokedTokenDropsTheSessionAndPairsAgain() {
        app = AppDriver(compose, paid = true).launch()
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.waitFor("Moja M3U")
        app.backend.revokeTokens()
        compose.onAllNodesWithText("Provjeri naloge")[0].performClick()
        app.waitFor("Kod važi 15 minuta")
        // After the 401 the stored token must be gone, not only the screen changed.
        assertNull(TokenStore.read(app.context))
    }

    @Test fun savedTokenSkipsPairing() {
        app = AppDriver(compose, paid = true).launch()
        app.waitFor("Kod važi 15 minuta")
        app.savePlaylistOnPhone(*app.m3uList())
        app.waitFor("Moja M3U")
        app.scenario.close()
        app.launch().waitFor("Moja M3U")
        // Zero matching nodes proves the pairing page was never shown on the second start.
        assertEquals(0, compose.onAllNodesWithText("Kod važi 15 minuta").fetchSemanticsNodes().size)
    }
}
