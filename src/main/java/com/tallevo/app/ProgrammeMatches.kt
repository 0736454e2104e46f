package com.tallevo.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

internal suspend fun programmeMatches(
    channels: List<TvChannel>,
    epg: EpgGuide,
    query: String
): Map<String, String> {
    val now = System.currentTimeMillis()
    // 24 h ahead is 86,400,000 ms.
    val horizon = now + 24L * 60 * 60 * 1000
    // Start times use the device's default locale and time zone.
    val format = SimpleDateFormat("HH:mm", Locale.getDefault())
    val result = HashMap<String, String>()
    for (channel in channels) {
        // Only the first matching programme for each channel is used. Matching ignores letter
        // case.
        val match = epg.forChannel(channel).firstOrNull {
            // prvi program koji još nije završio, počinje u sljedeća 24h i naslov sadrži upit
            it.endMillis > now && it.startMillis < horizon && it.title.contains(query, true)
        }
        if (match == null) continue
        // "▶ sada" kad je program u toku, inače "🔎 HH:mm" početka
        val label = if (match.isNow()) {
            "▶ sada: " + match.title
        } else {
            "🔎 " + format.format(Date(match.startMillis)) + " " + match.title
        }
        // Results are keyed by url, so a later channel with the same url replaces an earlier one.
        result[channel.url] = label
    }
    return result
}
