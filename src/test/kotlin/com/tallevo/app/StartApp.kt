package com.tallevo.app

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity in Robolectric (its host) against the stand-ins, unpaid.
 * -Dkeys lists the steps, comma-separated: UP DOWN LEFT RIGHT OK BACK 0-9 RED GREEN YELLOW BLUE INFO,
 * `wait:<text>` (until the text shows), `sleep:<seconds>`, and `phone:m3u` / `phone:xtream` (the phone
 * saves that list on the pairing page). A PNG of the screen is saved in target/screens after each step.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val app = AppDriver(compose).launch()
        try {
            app.waitFor("Povezivanje TV-a")
            System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                when {
                    step.startsWith("wait:") -> app.waitFor(step.removePrefix("wait:"))
                    step.startsWith("sleep:") -> { Thread.sleep(step.removePrefix("sleep:").toLong() * 1000); app.shot("sleep") }
                    step == "phone:m3u" -> { app.savePlaylistOnPhone(*app.m3uList()); app.shot("phone-m3u") }
                    step == "phone:xtream" -> { app.savePlaylistOnPhone(*app.xtreamList()); app.shot("phone-xtream") }
                    else -> app.key(KEYS[step.uppercase()] ?: error("unknown key $step"), step)
                }
            }
        } finally {
            app.close()
        }
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN, "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT, "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
            "RED" to KeyEvent.KEYCODE_PROG_RED, "GREEN" to KeyEvent.KEYCODE_PROG_GREEN, "YELLOW" to KeyEvent.KEYCODE_PROG_YELLOW,
            "BLUE" to KeyEvent.KEYCODE_PROG_BLUE, "INFO" to KeyEvent.KEYCODE_INFO,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }
    }
}
