@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun openProgramme(
    channel: TvChannel,
    scope: CoroutineScope,
    osdText: MutableState<String>,
    osdTime: MutableState<Long>,
    programmeMode: MutableState<Boolean>,
    panelTitle: MutableState<String>,
    panelHint: MutableState<String>,
    panel: MutableState<List<PanelItem>>,
    panelKind: MutableState<String?>,
    api: NorApi,
    playlist: TvPlaylist,
    token: String,
    guide: EpgGuide?,
    onPlayLive: () -> Unit,
    onPlayArchive: (TvProgram) -> Unit,
    selectedPanel: MutableState<Int>
) {
    // Only live channels have a programme list.
    if (!channel.isLive) { showOsd(osdText, osdTime, "Program je dostupan za kanale uživo."); return }
    programmeMode.value = true
    panelTitle.value = channel.name + if (channel.hasArchive) " — program i arhiva" else " — program"
    panelHint.value = if (channel.hasArchive) "⏪ = snimak dostupan. OK pušta emisiju." else "Ovaj kanal nema arhivu kod provajdera."
    panel.value = emptyList()
    // Set before the launch so the check after the list is built can tell whether this panel is
    // still open.
    panelKind.value = "programme"
    scope.launch {
        openProgramme(
            channel, api, playlist, token, guide, panelHint, panelKind, onPlayLive, onPlayArchive,
            osdText, osdTime, panel, selectedPanel
        )
    }
}

internal fun openTracks(player: ExoPlayer, panelTitle: MutableState<String>, panelHint: MutableState<String>,
                       panelKind: MutableState<String?>, osdText: MutableState<String>, osdTime: MutableState<Long>,
                       panel: MutableState<List<PanelItem>>, resizeMode: MutableState<Int>, resizeView: MutableState<PlayerView?>,
                       channel: TvChannel, context: Context, programmeMode: MutableState<Boolean>,
                       selectedPanel: MutableState<Int>) {
    panelTitle.value = "Titlovi i audio"; panelHint.value = "OK bira, Nazad zatvara."; panel.value = trackItems(player) { message ->
        panelKind.value = null
        if (message.isNotBlank()) showOsd(osdText, osdTime, message)
    }
    // Indexed by resizeMode.value, which must stay within 0..2.
    val resize = listOf("automatski", "razvuci", "uvećaj")
    // The picture rows are placed ahead of the track rows built just above.
    panel.value = listOf(
        PanelItem("Slika", false, true),
        PanelItem("▣  Format slike: ${resize[resizeMode.value]}", action = {
            cycleResize(resizeMode, resizeView, osdText, osdTime); panelKind.value = null
        }),
        PanelItem("ℹ  Dijagnostika (zašto kanal ne radi)", action = {
            openDiagnostics(channel, context, player, panelTitle, panelHint, panel, programmeMode, selectedPanel, panelKind)
        })
    ) + panel.value
    programmeMode.value = false
    panelHint.value = when {
        !hasTrackChoices(player) -> "Ovaj video nema titlova ni dodatnih audio zapisa. 🟢 ponovo zatvara."
        else -> "OK bira · 🟢 ili Nazad zatvara."
    }
    // Row 0 is the "Slika" header, so focus never lands before row 1.
    selectedPanel.value = panel.value.indexOfFirst { it.action != null && it.checked }.let { if (it < 1) 1 else it }
    panelKind.value = "tracks"
}

fun showOsd(osdText: MutableState<String>, osdTime: MutableState<Long>, text: String) {
    osdText.value = text; osdTime.value = System.currentTimeMillis()
}

internal fun createQrBitmap(value: String): Bitmap? {
    // An encoding failure yields no bitmap rather than an exception.
    val matrix = try {
        MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, 512, 512)
    } catch (_: Exception) {
        return null
    }
    val size = matrix.width
    val rows = matrix.height
    return try {
        Bitmap.createBitmap(size, rows, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (x in 0 until size) {
                for (y in 0 until rows) {
                    // Set modules are opaque black and the rest is opaque white.
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * raw is epoch milliseconds, formatted in the device locale.
 */
internal fun formatUpdatedAt(raw: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(Date(raw))
