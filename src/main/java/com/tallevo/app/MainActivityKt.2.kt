@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A button with focus styling. Disabled buttons fall back to Panel and Muted.
 */
@Composable
fun FocusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    trailing: String? = null,
    compact: Boolean = false,
    primary: Boolean = false
) {
    // Tracks focus only to restyle the outline. It is remembered per call site, so each button
    // keeps its own state.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            // Thicker lime outline while the button holds focus
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Lime else Color(0xFF475563),
                shape = RoundedCornerShape(4.dp)
            )
            .height(if (subtitle == null) (if (compact) 46.dp else 58.dp) else 72.dp),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Lime else PanelRaised,
            contentColor = if (primary) Ink else Paper,
            disabledContainerColor = Panel,
            disabledContentColor = Muted
        )
    ) {
        // Button lays its content out centred in a row, so the full-width column is what lets
        // Alignment.Start push both labels to the left edge.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center, modifier = Modifier.weight(1f)) {
            // A single line with an ellipsis keeps long titles from outgrowing the fixed button
            // height.
            Text(
                text = text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // When subtitle is present, the 72.dp height set above leaves room for this
            // second line. Without it the button stays at 58.dp (46.dp when compact).
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Muted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // A short state word at the right edge, such as "Izabrano".
        if (trailing != null) Text(trailing, color = if (primary) Ink else Lime, fontSize = 13.sp, maxLines = 1)
    }
}

/**
 * A small square button for the top bars: the symbol on top, a short label below it.
 */
@Composable
fun IconFocusButton(icon: String, label: String, onClick: () -> Unit, enabled: Boolean = true) {
    FocusButton(icon, onClick, Modifier.width(96.dp), subtitle = label, enabled = enabled)
}
