package com.tallevo.app

import androidx.compose.runtime.MutableState

private suspend fun openProgramme(
    channel: TvChannel,
    api: NorApi,
    playlist: TvPlaylist,
    token: String,
    guide: EpgGuide?,
    panelHint: MutableState<String?>,
    panel: MutableState<Any?>,
    onPlayLive: () -> Unit,
    onPlayArchive: (TvProgram) -> Unit,
    osd: MutableState<String?>,
    osdStamp: MutableState<Long>,
    panelItems: MutableState<List<TvProgram>>,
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
