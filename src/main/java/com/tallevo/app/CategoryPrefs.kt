/*
 * Keeps category preferences per playlist and per content kind (hidden, ordered and locked names,
 * plus an adult-lock flag), together with a salted PIN hash. The preferences live as one JSON
 * string in private SharedPreferences. load turns that string into this class through fromJson,
 * and save writes a caller-built JsonObject under the same key. PinDialog collects up to eight
 * digits from an on-screen keypad or hardware keys and hands them to the caller's onCheck. PinKey
 * draws each keypad button, and prefsKey names the JSON key for each content kind.
 */
package com.tallevo.app

import android.content.Context
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import kotlinx.coroutines.delay

/**
 * The nested map goes from list key to a kind's prefsKey to its KindPrefs. pinSalt and pinHash
 * stay empty when the stored JSON has no readable string for them.
 */
data class CategoryPrefs(
    val lists: Map<String, Map<String, KindPrefs>> = emptyMap(),
    val pinSalt: String = "",
    val pinHash: String = "",
) {
    /**
     * A null listKey, an unknown list or a kind missing from that list all give KindPrefs.DEFAULT.
     * The kind is looked up by prefsKey, so SERIES is read from "series".
     */
    fun forList(listKey: String?, kind: TvContentKind): KindPrefs =
        listKey?.let { lists[it]?.get(kind.prefsKey) } ?: KindPrefs.DEFAULT

    fun pinMatches(pin: String): Boolean {
        // No PIN stored yet: only the default code is accepted.
        if (pinHash.isBlank()) return pin == "0000"
        // Hashes the salt, a colon and the PIN with SHA-256, then writes each byte as two
        // lowercase hex digits, giving 64 characters to compare with pinHash. For example, salt
        // "ab" and PIN "1234" hash the text "ab:1234".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$pinSalt:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return digest == pinHash
    }

    companion object {
        private const val STORE = "nor_category_prefs"

        fun fromJson(json: JsonObject): CategoryPrefs {
            // Non-string array entries, and a null or non-array value, are dropped instead of failing
            // the whole parse.
            fun names(obj: JsonObject, key: String): List<String> =
                (obj.get(key) as? JsonArray)?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
            // Each list key always gets a map, even when its value is not an object, in which case
            // the map is empty. A kind whose value is not an object is skipped.
            val lists = HashMap<String, Map<String, KindPrefs>>()
            (json.get("lists") as? JsonObject)?.entrySet()?.forEach { (listKey, kinds) ->
                val byKind = HashMap<String, KindPrefs>()
                (kinds as? JsonObject)?.entrySet()?.forEach { (kindKey, prefs) ->
                    val obj = prefs as? JsonObject ?: return@forEach
                    byKind[kindKey] = KindPrefs(
                        hidden = names(obj, "hidden").toSet(),
                        order = names(obj, "order"),
                        locked = names(obj, "locked").toSet(),
                        lockAdult = obj.get("lockAdult")?.let { runCatching { it.asBoolean }.getOrNull() } ?: true,
                    )
                }
                lists[listKey] = byKind
            }
            return CategoryPrefs(
                lists = lists,
                pinSalt = json.get("pinSalt")?.let { runCatching { it.asString }.getOrNull() } ?: "",
                pinHash = json.get("pinHash")?.let { runCatching { it.asString }.getOrNull() } ?: "",
            )
        }

        /**
         * Returns an empty CategoryPrefs when nothing is stored, or when reading or parsing fails,
         * including JSON whose top level is not an object.
         */
        fun load(context: Context): CategoryPrefs = runCatching {
            val raw = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("json", null)
            raw?.let { fromJson(JsonParser.parseString(it).asJsonObject) }
        }.getOrNull() ?: CategoryPrefs()

        /**
         * Replaces the text under the key that load reads; apply writes it to disk in the
         * background.
         */
        fun save(context: Context, json: JsonObject) {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit().putString("json", json.toString()).apply()
        }
    }
}

/** Matches adult-looking category names. */
internal val ADULT = Regex("(xxx|adult|18\\s*\\+|porn|erotic|erotik|\\bsex)", RegexOption.IGNORE_CASE)

/** Category rules provided to the composition; null when none are set. */
val LocalCategoryRules = compositionLocalOf<CategoryRules?> { null }

/** PIN prompt for a locked category, with an on-screen keypad. */
@Composable
fun PinDialog(category: String, onCheck: (String) -> Boolean, onClose: () -> Unit) {
    // pin holds the typed digits and err holds the message shown after a rejected PIN. Both exist
    // only while the dialog stays in the composition.
    val pin = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val firstKeyFocus = remember { FocusRequester() }

    // Tries to focus the 1 key up to three times, 120 ms apart, and stops at the first call that
    // does not throw, since requestFocus can fail before the requester is attached.
    LaunchedEffect(Unit) {
        repeat(3) {
            delay(120)
            runCatching { firstKeyFocus.requestFocus() }.onSuccess { return@LaunchedEffect }
        }
    }

    // Ignores digits once eight are typed, and any accepted digit clears the error message.
    fun type(d: Int) { if (pin.value.length < 8) { pin.value += d.toString(); err.value = "" } }
    // An accepted PIN leaves closing the dialog to the caller. A rejected one shows the error and
    // empties the entry.
    fun submit() {
        if (onCheck(pin.value)) return
        err.value = "Pogrešan PIN. Pokušajte ponovo."; pin.value = ""
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Runs on key-down before the focused button sees the key. Digit keys map by
                // offset from KEYCODE_0, so KEYCODE_7 types 7. DEL drops the last digit but,
                // unlike the ⌫ key, keeps the error text. BACK and ESCAPE cancel, and every other
                // key passes through to focus navigation.
                when (val k = e.nativeKeyEvent.keyCode) {
                    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { type(k - KeyEvent.KEYCODE_0); true }
                    KeyEvent.KEYCODE_DEL -> { pin.value = pin.value.dropLast(1); true }
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { onClose(); true }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .background(Panel, RoundedCornerShape(8.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("🔒 Zaključana kategorija", color = Lime, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(category, color = Paper, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            // Shows one dot per typed digit instead of the digits, or a prompt when nothing is
            // typed.
            Text(
                if (pin.value.isEmpty()) "Unesite PIN" else "●".repeat(pin.value.length),
                color = Paper, fontSize = 28.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            if (err.value.isNotBlank()) Text(err.value, color = Color(0xFFFFB6A9), fontSize = 15.sp)

            // Draws digits 1 to 9 in three rows, and only key 1 receives firstKeyFocus.
            listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)).forEachIndexed { i, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEachIndexed { j, n ->
                        PinKey(n.toString(), onClick = { type(n) }, modifier = if (i == 0 && j == 0) Modifier.focusRequester(firstKeyFocus) else Modifier)
                    }
                }
            }
            // The bottom row holds delete, zero and submit. Here the ⌫ key also clears the error.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PinKey("⌫", onClick = { pin.value = pin.value.dropLast(1); err.value = "" })
                PinKey("0", onClick = { type(0) })
                PinKey("OK", onClick = { submit() })
            }
            Text("Zadani PIN je 0000; mijenja se na portal.example.", color = Muted, fontSize = 13.sp)
            PinKey("Odustani", onClick = onClose, wide = true)
        }
    }
}

@Composable
private fun PinKey(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, wide: Boolean = false) {
    // Tracks focus so the focused key gets a 3 dp lime border, which is the only visible cursor
    // during D-pad navigation.
    val focused = remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier
            .width(if (wide) 248.dp else 76.dp)
            .height(56.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .border(if (focused.value) 3.dp else 1.dp, if (focused.value) Lime else Color(0xFF475563), RoundedCornerShape(4.dp)),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PanelRaised, contentColor = Paper),
    ) { Text(text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Gives the key each content kind uses inside a list in the stored JSON, as read by fromJson and
 * forList.
 */
val TvContentKind.prefsKey
    get() = when (this) {
        TvContentKind.LIVE -> "live"
        TvContentKind.MOVIES -> "movies"
        TvContentKind.SERIES -> "series"
    }
