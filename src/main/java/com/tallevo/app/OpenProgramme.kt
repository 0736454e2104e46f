package com.tallevo.app

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The coroutine half of openProgramme (MainActivity.kt): loads the programmes and fills the
 * programme panel once they arrive.
 */
internal suspend fun openProgramme(
    channel: TvChannel,
    api: NorApi,
    playlist: TvPlaylist,
    token: String,
    guide: EpgGuide?,
    panelHint: MutableState<String>,
    panel: MutableState<String?>,
    onPlayLive: () -> Unit,
    onPlayArchive: (TvProgram) -> Unit,
    osd: MutableState<String>,
    osdStamp: MutableState<Long>,
    panelItems: MutableState<List<PanelItem>>,
    panelStart: MutableState<Int>,
) {
    // Sources in order: the provider archive (archive channels only), then the local guide, then
    // the EPG endpoint. Any exception yields an empty list with its message as hint.
    val programs = try {
        var imported = if (channel.hasArchive) api.loadArchive(playlist, channel, token) else emptyList()
        if (imported.isEmpty()) imported = guide?.forChannel(channel).orEmpty()
        if (imported.isEmpty()) imported = api.loadEpg(playlist, channel, token)

        if (channel.catchupMode != null) {
            // Past programmes inside the archive window (at least one day) become playable.
            val now = System.currentTimeMillis()
            // For example, archiveDays 3 gives now minus 259,200,000 ms. Zero or negative counts
            // as one day.
            val archiveStart = now - (if (channel.archiveDays < 1) 1 else channel.archiveDays) * 86_400_000L
            imported.map {
                if (it.isPast() && it.startMillis >= archiveStart) it.copy(hasArchive = true) else it
            }
        } else {
            imported
        }
    } catch (error: Exception) {
        panelHint.value = error.message ?: "Program nije dostupan."
        emptyList()
    }

    // The panel may have changed while loading; results are then dropped.
    if (panel.value != "programme") return

    panelItems.value = programmeItems(programs) {
        // Airing-now goes live even if archived; future programmes never play.
        when {
            it.isNow() -> {
                panel.value = null
                onPlayLive()
            }
            it.startMillis > System.currentTimeMillis() -> showOsd(osd, osdStamp, "Emisija još nije počela.")
            channel.hasArchive && it.hasArchive -> {
                panel.value = null
                onPlayArchive(it)
            }
            else -> showOsd(osd, osdStamp, "Za ovu emisiju nema snimka kod provajdera.")
        }
    }
    // Start at the programme airing now, otherwise at the last one.
    val current = programs.indexOfFirst { it.isNow() }
    panelStart.value = if (current >= 0) current else (programs.size - 1).coerceAtLeast(0)
    // This overwrites any error hint set above.
    if (programs.isEmpty()) {
        panelHint.value = "Nema programskog vodiča za ovaj kanal. Dodajte vlastiti EPG u Podešavanjima."
    }
}

/**
 * One row per programme: "20:00-21:30 · title", with a badge for the programme on now, an archived
 * one or a later one. The programme on now is checked. Every row calls onPick with its programme.
 */
private fun programmeItems(programs: List<TvProgram>, onPick: (TvProgram) -> Unit): List<PanelItem> {
    // This formatter is created per call, so it is not shared across coroutines.
    val rangeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    return programs.map { entry ->
        val start = entry.startMillis
        val stop = entry.endMillis
        // The time range is shown only when both times are set and ordered, for example
        // 20:00-21:30; otherwise only the title remains.
        val timeline = if (start > 0 && stop > start) "${rangeFormat.format(Date(start))}-${rangeFormat.format(Date(stop))}" else null
        val label = listOfNotNull(timeline, entry.title).joinToString(" · ")
        val badge = when {
            entry.isNow() && entry.hasArchive -> "Sada emituje · arhiva"
            entry.isNow() -> "Sada emituje"
            entry.hasArchive -> "Dostupna arhiva"
            // Reached only for entries that are neither playing nor archived.
            start > System.currentTimeMillis() -> "Sledeći program"
            else -> null
        }
        PanelItem(if (badge == null) label else "$label — $badge", entry.isNow(), action = { onPick(entry) })
    }
}
