@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Blank error or status strings and a null pending update each hide their line entirely.
 */
@Composable fun PairingScreen(pairing: Pairing?, loading: Boolean, error: String, pendingUpdate: PendingAppUpdate?, updateStatus: String, onInstallUpdate: () -> Unit, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxSize().padding(horizontal = 68.dp, vertical = 54.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets this column take whatever width the fixed 360dp panel leaves.
        Column(Modifier.weight(1f).padding(end = 42.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            BrandHeader("Povezivanje TV-a")
            Spacer(Modifier.height(12.dp))
            Text("Vaš TV.\nVaše liste.", fontSize = 46.sp, fontWeight = FontWeight.SemiBold, lineHeight = 52.sp)
            Text("Skenirajte QR kod telefonom, unesite M3U/M3U8 ili Xtream podatke provajdera i sačuvajte. TV se povezuje sam — bez naloga i bez kucanja lozinke daljinskim.", color = Muted, fontSize = 19.sp, lineHeight = 28.sp)
            if (error.isNotBlank()) Text(error, color = Lime, fontSize = 16.sp, lineHeight = 22.sp)
            pendingUpdate?.let {
                Text("Nova verzija ${it.versionName} je preuzeta.", color = Lime, fontSize = 16.sp)
                FocusButton("Instaliraj ažuriranje", onInstallUpdate, Modifier.width(280.dp))
            }
            if (updateStatus.isNotBlank()) Text(updateStatus, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
            // The retry button appears only while there is no pairing. It is disabled during
            // loading so it can't be pressed again before the current attempt ends.
            if (pairing == null) FocusButton(if (loading) "Povezivanje..." else "Pokušaj ponovo", onRetry, Modifier.width(260.dp), enabled = !loading)
            else Text("Kod važi 15 minuta", color = Muted, fontSize = 14.sp)

            Text(
                "Lumen Player je isključivo media player za reprodukciju sadržaja koji korisnik sam doda. Ne nudimo, ne prodajemo i ne hostujemo TV kanale, filmove niti bilo kakve liste. Koristite samo liste i usluge za koje imate pravo pristupa.",
                color = Muted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
        Column(
            Modifier.width(360.dp).background(Panel, RoundedCornerShape(8.dp)).padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val qrUrl = pairing?.pairUrl
            if (qrUrl != null) {
                // The bitmap is built only when the pairing URL changes, not on every
                // recomposition. A null result falls through to the text fallback below.
                val qrBitmap = remember(qrUrl) { createQrBitmap(qrUrl) }
                if (qrBitmap != null) {
                    // The white fill and inner padding give the code a light margin on the dark
                    // panel, which QR scanners need to find the symbol.
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "QR kod za bezbedno povezivanje na lumenplayer.example",
                        modifier = Modifier.size(236.dp).background(Color.White, RectangleShape).padding(10.dp)
                    )
                } else {
                    Text("QR kod nije mogao da se prikaže.", color = Muted, fontSize = 14.sp)
                }
                // The pairing is always non-null here because the URL came from it; the let only
                // unwraps it for the code text.
                pairing?.let {
                    Text("BROJ UREĐAJA (STALAN)", color = Muted, fontSize = 12.sp, letterSpacing = 2.sp)
                    Text(it.code, color = Lime, fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                }
                Text("lumenplayer.example", color = Paper, fontSize = 15.sp)
            } else {
                // Without a pairing URL, the panel shows only a status line, and a finished load
                // is reported as missing connectivity.
                Text(if (loading) "Povezivanje sa serverom..." else "Potrebna je internet veza", color = Muted, fontSize = 18.sp)
            }
        }
    }

}

@Composable internal fun ProgramGuide(
    programs: List<TvProgram>,
    loading: Boolean,
    error: String,
    supported: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier
            .background(Panel, RoundedCornerShape(6.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("PROGRAMSKI VODIČ", color = Lime, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The branch order sets priority: an unsupported list hides everything else, loading hides
        // a stale error, and an error is shown before an empty list.
        when {
            !supported -> Text("EPG nije dostupan za ovu listu.", color = Muted, fontSize = 14.sp)
            loading -> Text("Učitavanje programa…", color = Muted, fontSize = 14.sp)
            error.isNotBlank() -> Text(error, color = Muted, fontSize = 14.sp, maxLines = 2)
            programs.isEmpty() -> Text("Nema dostupnih EPG podataka.", color = Muted, fontSize = 14.sp)
            else -> programs.take(3).forEach { program ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // Time range, leaving out whichever end is blank
                    Text(
                        listOf(program.startsAt, program.endsAt).filter { it.isNotBlank() }.joinToString(" – "),
                        color = Muted,
                        fontSize = 12.sp
                    )
                    // Titles stay on one line so the three listed entries keep a fixed height.
                    Text(program.title, color = Paper, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}
