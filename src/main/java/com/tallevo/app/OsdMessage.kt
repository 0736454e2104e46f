package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The short on-screen message of the player (showOsd), such as the picture format or a typed channel number. */
@Composable
internal fun OsdMessage(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier
            .background(Panel.copy(alpha = .94f), RoundedCornerShape(6.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        color = Paper,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
