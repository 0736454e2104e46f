@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.runtime.remember
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ink is used as dark text on the Lime badge in BrandHeader.
 */
/**
 * Screen shown when the subscription has expired. It only hands onRecheck to the button, so the
 * caller must do the actual access check.
 */
@Composable
internal fun AccessExpiredScreen(payUrl: String?, onRecheck: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 68.dp, vertical = 54.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lijevo: poruka i dugme.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            BrandHeader("Pristup ograničen")
            Text(
                "Pretplata za aplikaciju je istekla.",
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 46.sp,
            )
            // A null payUrl switches to the contact-the-seller text, so the message never points
            // at a QR code that isn't drawn.
            Text(
                if (payUrl != null) "Produžite pretplatu skeniranjem QR koda ili otvorite link ispod koda. " +
                    "Kad je plaćeno, pritisnite Provjeri ponovo."
                else "Obratite se prodavcu aplikacije da produži pristup. Čim bude produžen, " +
                    "pritisnite Provjeri ponovo.",
                color = Muted,
                fontSize = 19.sp,
                lineHeight = 28.sp,
            )

            // Dugme je u lijevoj koloni, pa je vidljivo i bez QR-a.
            FocusButton(
                "Provjeri ponovo",
                onRecheck,
                Modifier.width(280.dp),
            )
        }

        // Desno: QR za plaćanje, samo kad postoji link.
        if (payUrl != null) {
            // The left column's weight(1f) takes whatever width this fixed 320dp QR leaves, and
            // the whole row when payUrl is null.
            PayQr(payUrl, Modifier.width(320.dp))
        }
    }
}

// Zajedničko zaglavlje ekrana: brend i podnaslov.
@Composable
internal fun BrandHeader(meta: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(48.dp)
                .background(Lime, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("N", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        // The spacer keeps 18dp between the 48dp badge and the brand text.
        Spacer(Modifier.width(18.dp))
        Column {
            Text("NOR IPTV", fontSize = 24.sp,
                 fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text(meta, color = Muted, fontSize = 14.sp)
        }
    }
}

// QR kod za plaćanje s linkom ispod, za telefon.
@Composable
internal fun PayQr(payUrl: String, modifier: Modifier = Modifier) {
    Column(
        modifier.background(Panel, RoundedCornerShape(8.dp)).padding(30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val qrBitmap = remember(payUrl) { createQrBitmap(payUrl) }
        if (qrBitmap != null) {
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = "QR kod za plaćanje",
                modifier = Modifier.size(236.dp).background(Color.White, RectangleShape).padding(10.dp),
            )
        }
        Text(payUrl, color = Paper, fontSize = 14.sp)
    }
}
