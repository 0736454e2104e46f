@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
    supportingText: String? = null,
    enabled: Boolean = true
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
            .height(if (supportingText == null) 58.dp else 72.dp),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = PanelRaised,
            contentColor = Paper,
            disabledContainerColor = Panel,
            disabledContentColor = Muted
        )
    ) {
        // Button lays its content out centred in a row, so the full-width column is what lets
        // Alignment.Start push both labels to the left edge.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
            // A single line with an ellipsis keeps long titles from outgrowing the fixed button
            // height.
            Text(
                text = text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // When supportingText is present, the 72.dp height set above leaves room for this
            // second line. Without it the button stays at 58.dp.
            if (supportingText != null) {
                Text(
                    text = supportingText,
                    color = Muted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
