package com.tallevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// What the colour keys do, as the player's key hints name it: the key's symbol, then its job.
internal val PREVIEW_KEYS_LEGEND = listOf("🔴" to "favorit", "🟢" to "titlovi/audio", "🟡" to "program/arhiva", "🔵" to "format slike")
internal val LIVE_KEYS_LEGEND = listOf("🔴" to "favorit", "🟢" to "titlovi/audio", "🟡" to "program/arhiva", "🔵" to "kanali")
internal val MOVIE_KEYS_LEGEND = listOf("🔴" to "favorit", "🟢" to "titlovi/audio", "🔵" to "lista")

/** One line naming each colour key and its job. */
@Composable
internal fun ColorKeyLegend(keys: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
        keys.forEach { (key, label) -> Text("$key $label", color = Muted, fontSize = 13.sp, maxLines = 1) }
    }
}
