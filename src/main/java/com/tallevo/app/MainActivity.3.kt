@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen(
    playlists: List<TvPlaylist>,
    loading: Boolean,
    message: String,
    refreshHours: Int,
    update: PendingAppUpdate?,
    updateMessage: String,
    onCheck: () -> Unit,
    onPlaylistClick: (TvPlaylist) -> Unit,
    onSettings: () -> Unit,
    onInstallUpdate: () -> Unit,
    onConnectAnother: () -> Unit,
    positions: Map<String, Long> = emptyMap(),
    onExit: () -> Unit = {}
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 34.dp), verticalArrangement = Arrangement.spacedBy(28.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandHeader("Vaš IPTV prostor")
            Spacer(Modifier.weight(1f))
            // A refreshHours of 0 means manual refresh. Any other value is shown as an hour count.
            Text(if (refreshHours == 0) "Osvježavanje: ručno" else "Automatski: nakon $refreshHours h", color = Muted, fontSize = 15.sp)
            Spacer(Modifier.width(20.dp))
            FocusButton("Podešavanja", onSettings, modifier = Modifier.width(190.dp))
            Spacer(Modifier.width(12.dp))
            IconFocusButton("⏻", "Izlaz", onExit)
        }
        // The list column and the side panel split the row 1.45 : 0.72, so the lists get about two
        // thirds of the width after the 36 dp gap (1.45 / 2.17 ≈ 0.67).
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1.45f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text("Moje liste", fontSize = 38.sp, fontWeight = FontWeight.SemiBold)
                        // Only counts 2, 3 and 4 get "liste". Every other count gets "lista",
                        // including 1, 5, 21 and 22.
                        Text(
                            if (playlists.isEmpty()) "Tvoje liste provajdera, spremne na jednom mjestu."
                            else "${playlists.size} ${if (playlists.size in 2..4) "liste" else "lista"} povezane s nalogom",
                            color = Muted,
                            fontSize = 17.sp,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                    // While loading, only the label and the primary styling change. onCheck is
                    // still passed, so any repeat-tap guard has to live in the caller.
                    FocusButton(if (loading) "Provjeravam..." else "Provjeri naloge", onCheck, modifier = Modifier.width(220.dp), primary = !loading)
                }
                // A blank message hides the error line entirely, so an empty string clears it.
                if (message.isNotBlank()) {
                    Text(message, color = Color(0xFFFFB6A9), fontSize = 15.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 12.dp))
                }
                Spacer(Modifier.height(16.dp))
                if (playlists.isEmpty()) {
                    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(8.dp)).padding(28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // An empty list while loading reads as "loading", not "no lists". The
                        // portal hint is only shown once loading has finished.
                        Text(if (loading) "Učitavam tvoje liste…" else "Još nema sačuvanih lista", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                        if (!loading) Text("Dodaj M3U/M3U8 ili Xtream listu na playlist-portal.example. Povezane liste će se pojaviti ovdje.", color = Muted, fontSize = 17.sp, lineHeight = 25.sp)
                    }
                } else {
                    // weight(1f) bounds the LazyColumn to the leftover height, so a long list
                    // scrolls instead of pushing the header off screen.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        playlistItems(playlists, positions, onPlaylistClick)
                    }
                }
            }
            Column(Modifier.weight(.72f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text("NOR IPTV", color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("Gledaj po svom.", fontSize = 29.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp)
                Text("Izaberi listu. Gledaj omiljeni sadržaj. Tvoje liste ostaju sačuvane na ovom TV-u i otvaraju se odmah.\n\nNOR IPTV je isključivo media player za reprodukciju sadržaja koji korisnik sam doda. Ne nudimo, ne prodajemo i ne hostujemo TV kanale, filmove niti bilo kakve liste. Koristite samo liste i usluge za koje imate pravo pristupa.", color = Muted, fontSize = 16.sp, lineHeight = 24.sp)
                // Pushes the refresh note, update block and connect button to the bottom of the
                // side panel.
                Spacer(Modifier.weight(1f))
                Text(if (refreshHours == 0) "Lista se osvježava samo kada izabereš Osvježi." else "Liste se osvježavaju u pozadini približno svakih $refreshHours sati i pri otvaranju ako su zastarjele.", color = Paper, fontSize = 15.sp, lineHeight = 22.sp)
                // A pending update takes precedence. updateMessage is only shown when no update is
                // waiting.
                if (update != null) {
                    Text("Verzija ${update.versionName} je preuzeta i spremna.", color = Lime, fontSize = 15.sp)
                    FocusButton("Instaliraj ažuriranje", onInstallUpdate, modifier = Modifier.fillMaxWidth())
                } else if (updateMessage.isNotBlank()) {
                    Text(updateMessage, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
                }
                FocusButton("Poveži drugi nalog", onConnectAnother, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

// The playlist rows of the home screen, each with its provider expiry.
private fun LazyListScope.playlistItems(playlists: List<TvPlaylist>, providerExpiry: Map<String, Long>, onOpen: (TvPlaylist) -> Unit) {
    val content = HomePlaylistItem(playlists, providerExpiry, onOpen)
    items(playlists.size, key = { playlists[it].id }) { content(this, it) }
}
