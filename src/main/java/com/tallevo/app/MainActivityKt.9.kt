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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the EPG draft and the reset confirmation are held here. Every setting comes in as a
 * parameter, and every change goes out through a callback. The last three callbacks default to
 * doing nothing.
 */
@Composable fun SettingsScreen(selectedHours: Int, onHoursSelected: (Int) -> Unit, pendingUpdate: PendingAppUpdate?, updateStatus: String, onInstallUpdate: () -> Unit, lastChannelEnabled: Boolean, onLastChannelToggle: (Boolean) -> Unit, refreshListsEnabled: Boolean, onRefreshToggle: (Boolean) -> Unit, startupText: String, screenPosition: String, onScreenPositionSelected: (String) -> Unit, subscriptionText: String, epgInput: String, onSaveEpg: (String) -> Unit, epgStatus: String, onBack: () -> Unit, onCheckUpdates: () -> Unit = {}, onResetApp: () -> Unit = {}, onExit: () -> Unit = {}) {

    // The draft is keyed on epgInput, so typing stays local until "Sačuvaj EPG" is pressed, and
    // any new epgInput from the caller replaces unsaved edits.
    var epgDraft by remember(epgInput) { mutableStateOf(epgInput) }

    // Reset traži dodatnu potvrdu (prvi OK = pitanje, drugi OK = izvrši).

    var confirmReset by remember { mutableStateOf(false) }

    val scroll = rememberScrollState()

    // Padding is applied before verticalScroll, so the margins stay fixed while the content
    // scrolls inside them.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 64.dp, vertical = 38.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {

            FocusButton(text = "Nazad", modifier = Modifier.width(150.dp), onClick = onBack)

            Spacer(Modifier.width(28.dp))

            Column {

                Text("Podešavanja", color = Color.Unspecified, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)

                Text("Nazad na daljinskom vraća na listu.", color = Muted, fontSize = 16.sp)
            }
        }

        // Each panel takes 78% of the available width, not the full width.
        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Aplikacija", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // "1.9.2" is a literal here and again in AboutBlock below, so the two must be
                // changed together.
                FocusButton(
                    text = "⟳ Provjeri ažuriranje",
                    modifier = Modifier.weight(1f),
                    subtitle = "Instalirano: 1.9.2",
                    onClick = onCheckUpdates
                )
                FocusButton(
                    text = if (confirmReset) "Da, resetuj sada" else "♻ Resetuj aplikaciju",
                    modifier = Modifier.weight(1f),
                    subtitle = if (confirmReset) "OK još jednom potvrđuje" else "Briše keš lista i slika, ponovo pokreće",
                    onClick = {
                        if (confirmReset) { onResetApp(); confirmReset = false } else confirmReset = true
                    }
                )
                FocusButton(
                    text = "⏻ Izađi",
                    modifier = Modifier.weight(1f),
                    subtitle = "Zatvara NOR IPTV",
                    onClick = onExit
                )
            }
            if (updateStatus.isNotBlank()) Text(updateStatus, color = Paper, fontSize = 15.sp)
            Text(
                "Reset ne briše povezivanje s tallevo.com ni podešavanja: liste, vodič i slike se preuzmu ponovo. Pomaže kad aplikacija zapinje.",
                color = Muted, fontSize = 14.sp
            )
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {

            Text("Osvježavanje lista", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)

            Text(
                "Sačuvana lista se otvara odmah. Automatski režim preuzima izmjene u pozadini približno po izabranom rasporedu i provjerava ponovo pri otvaranju. Android može odgoditi pozadinski rad radi mreže i baterije.",
                color = Muted,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {

                listOf(0, 6, 12, 24).forEach { hours ->

                    FocusButton(
                        text = when (hours) { 0 -> "Ručno"; 6 -> "6 sati"; 12 -> "12 sati"; else -> "24 sata" },
                        subtitle = if (selectedHours == hours) "Izabrano" else null,
                        modifier = Modifier.weight(1f),
                        onClick = { onHoursSelected.call(hours) },
                    )
                }
            }

            Text(
                if (selectedHours == 0) "Trenutno: automatsko preuzimanje je isključeno."
                else "Trenutno: pozadinsko preuzimanje približno svakih $selectedHours sati.",
                color = Paper,
                fontSize = 15.sp,
            )
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {

            Text("Ažuriranje aplikacije", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

            Text(

                "NOR IPTV svakodnevno provjerava novu verziju i automatski je preuzima kada je dostupna. Instalaciju moraš potvrditi u Androidu.",

                color = Muted,

                fontSize = 15.sp,

                lineHeight = 22.sp,
            )

            // The version line and the install button appear only once an update has been
            // downloaded.
            if (pendingUpdate != null) {

                Text("Verzija ${pendingUpdate.versionName} je spremna.", color = Lime, fontSize = 15.sp)

                FocusButton(text = "Instaliraj ažuriranje", modifier = Modifier.width(280.dp), onClick = onInstallUpdate)
            }

            if (updateStatus.isNotBlank()) Text(updateStatus, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {

            Text("Pri paljenju", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {

                FocusButton(
                    text = "Zadnji kanal: ${if (lastChannelEnabled) "uključeno" else "isključeno"}",
                    modifier = Modifier.weight(1f),
                    subtitle = "Odmah pusti kanal koji ste zadnji gledali",
                    onClick = { onLastChannelToggle.call(lastChannelEnabled) }
                )
                FocusButton(
                    text = "Osvježi liste: ${if (refreshListsEnabled) "uključeno" else "isključeno"}",
                    modifier = Modifier.weight(1f),
                    subtitle = "Kanali, filmovi i serije u pozadini",
                    onClick = { onRefreshToggle.call(refreshListsEnabled) }
                )
            }

            // A blank startupText hides the line completely, and the other status texts here
            // behave the same way.
            if (startupText.isNotBlank()) Text(startupText, color = Muted, fontSize = 14.sp)

            // Sat na ekranu: off / gore lijevo / gore desno (podrazumijevano).

            run {
                val labels = mapOf("off" to "isključen", "right" to "gore desno", "left" to "gore lijevo")
                FocusButton(

                    text = "Sat na ekranu: ${labels[screenPosition] ?: "gore desno"}",
                    modifier = Modifier.width(420.dp),
                    subtitle = "OK mijenja: gore desno → gore lijevo → isključen",
                    onClick = { onScreenPositionSelected.cycleAlignment(screenPosition) },
                )
            }

            run {
                // CompositionLocals can only be read during composition, so the context is
                // captured here for use inside onClick.
                val ctx = LocalContext.current
                FocusButton(

                    text = "Logotipi kanala: ${if (DisplayPrefs.showLogos.value) "prikazani" else "isključeni"}",
                    modifier = Modifier.width(420.dp),
                    subtitle = "Isključeno: brže liste na slabijim uređajima",
                    onClick = { toggleShowLogos(ctx) },
                )
            }

            // Every "Pretplata" is replaced, case-sensitively. Text without that word is shown
            // unchanged.
            if (subscriptionText.isNotBlank()) Text(subscriptionText.replace("Pretplata", "Pretplata za aplikaciju"), color = Paper, fontSize = 16.sp)

            Spacer(Modifier.height(12.dp))

            Text("Programski vodič (EPG)", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

            Text(

                "EPG se čita iz liste i iz vodiča dodanih na tallevo.com (dugme EPG kod liste). Ovdje možete dodati još adresa XMLTV vodiča (može i .gz), razdvojenih razmakom ili zarezom.",

                color = Muted,

                fontSize = 15.sp,

                lineHeight = 22.sp,
            )

            OutlinedTextField(
                value = epgDraft,
                onValueChange = { epgDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = { ExtraEpgHeading() },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Paper,
                    unfocusedTextColor = Paper,
                    cursorColor = Lime,
                    focusedBorderColor = Lime,
                    unfocusedBorderColor = Color(0xFF475563),
                    focusedLabelColor = Lime,
                    unfocusedLabelColor = Muted,
                ),
            )

            FocusButton(text = "Sačuvaj EPG", modifier = Modifier.width(240.dp), onClick = { onSaveEpg(epgDraft) })

            // Unlike the other status texts, epgStatus is always shown, even when it is empty.
            Text(epgStatus, color = Paper, fontSize = 15.sp)
        }

        Column(
            Modifier.fillMaxWidth(0.78f).background(Panel, RoundedCornerShape(8.dp)).padding(28.dp),
        ) {

            AboutBlock("1.9.2")

            // Dijagnostika prikaza: razlučivost, gustoća i veličina fonta.

            run {
                // Pixels, dp, density and font scale are shown side by side. For example,
                // 1920×1080 px at density 2.00 gives 960×540 dp.
                val metrics = LocalContext.current.resources.displayMetrics
                val cfg = LocalConfiguration.current
                Text(

                    text = "Ekran: ${metrics.widthPixels}×${metrics.heightPixels} px · ${cfg.screenWidthDp}×${cfg.screenHeightDp} dp · gustoća ${"%.2f".format(metrics.density)} · font ${"%.2f".format(cfg.fontScale)}",
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
        }

        Text(

            "Lokalna kopija liste čuva se šifrovano u privatnom prostoru aplikacije. NOR IPTV je isključivo media player za reprodukciju sadržaja koji korisnik sam doda. Ne nudimo, ne prodajemo i ne hostujemo TV kanale, filmove niti bilo kakve liste. Koristite samo liste i usluge za koje imate pravo pristupa.",

            color = Muted,

            fontSize = 14.sp,
        )
    }
}
