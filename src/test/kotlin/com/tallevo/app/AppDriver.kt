package com.tallevo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.FakeAndroidKeyStore
import stubs.Provider
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Runs the app from its start (MainActivity in Robolectric) against the stand-ins of stubs/, started
 * in-process, and drives it with remote keys, saving what the screen shows as PNG.
 */
class AppDriver(private val compose: ComposeTestRule, paid: Boolean = false, private val shots: String = "") {
    val dataDir: Path = Paths.get("stubs", "data")
    val provider = Provider(0, dataDir).apply { start() }
    // One fixed port: BuildConfig reads tallevo.apiBaseUrl once for the whole Robolectric sandbox.
    val backend = PaidBackend(BACKEND_PORT, dataDir, provider.baseUrl(), paid).apply { start() }
    lateinit var scenario: ActivityScenario<MainActivity>
    private var step = 0

    init {
        FakeAndroidKeyStore.install()
        System.setProperty("tallevo.apiBaseUrl", backend.baseUrl())
    }

    val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    fun launch(): AppDriver {
        // A TV has no touch screen: without this, Compose starts in touch mode and rows take no focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    /** Waits until a node with this text (substring) shows, then saves a PNG named after the step. */
    fun waitFor(text: String, timeoutMillis: Long = 20_000): AppDriver {
        // A check that meets a layout pass in progress counts as "not yet" and is asked again.
        compose.waitUntil(timeoutMillis) { runCatching { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
        return shot(text)
    }

    fun key(code: Int, label: String = "key$code"): AppDriver {
        scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // As the device's input stage does with a D-pad key that finds no focused view: the window gets its default focus.
            if (it.currentFocus == null && code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER) it.window.decorView.restoreDefaultFocus()
        }
        compose.waitForIdle()
        return shot(label)
    }

    fun shot(label: String): AppDriver {
        compose.waitForIdle()
        // The PNGs go into this test's folder under the build's screens folder.
        val dir = File(System.getProperty("tallevo.screens", "target/screens"), shots).apply { mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            runCatching { view.draw(Canvas(bitmap)) }.onFailure {
                shadowOf(Looper.getMainLooper()).idle()
                view.draw(Canvas(bitmap))
            }
            val name = String.format("%02d-%s.png", ++step, label.replace(Regex("[^A-Za-z0-9]+"), "_").take(40))
            File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return this
    }

    /** Opens a list from the home screen and focuses its first channel row. */
    fun openFromHome(name: String): AppDriver {
        waitFor(name)
        compose.onAllNodesWithText(name)[0].performClick()
        waitFor("Info 24 HD")
        // Home button, then the "Sve" group, then the first channel.
        return key(KeyEvent.KEYCODE_DPAD_DOWN, "down").key(KeyEvent.KEYCODE_DPAD_DOWN, "down").key(KeyEvent.KEYCODE_DPAD_RIGHT, "right")
    }

    /** The phone side: saves a list on the pairing page that the TV shows. */
    fun savePlaylistOnPhone(vararg fields: Pair<String, String>): String {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val url = checkNotNull(backend.lastPairUrl()) { "no pairing started" }
        OkHttpClient().newCall(Request.Builder().url(url).post(form).build()).execute().use { response ->
            check(response.isSuccessful) { "pairing page answered ${response.code}" }
            return response.header("X-Playlist-Id").orEmpty()
        }
    }

    fun m3uList() = arrayOf("name" to "Moja M3U", "m3u_url" to provider.baseUrl() + "/kanali.m3u")

    fun xtreamList() = arrayOf("name" to "Moj Xtream", "xtream_host" to provider.baseUrl(), "xtream_user" to "tallevo", "xtream_pass" to "tv-2024")

    fun close() {
        if (::scenario.isInitialized) scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
        provider.stop()
        System.clearProperty("tallevo.apiBaseUrl")
    }

    /** The billing stand-in set paid: only test code may do this. */
    class PaidBackend(port: Int, dataDir: Path, providerBaseUrl: String, @Volatile var paid: Boolean) : Backend(port, dataDir, providerBaseUrl) {
        override fun isPaid(accessToken: String) = paid
    }

    companion object {
        val BACKEND_PORT: Int = Integer.getInteger("tallevo.testBackendPort", 18780)
    }
}
