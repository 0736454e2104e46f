package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Preview of the selected movie, series or episode: cover (only with [showCover], since the poster
 * grid already shows it), title, year · genre · duration · rating, the resume point and the plot.
 * With nothing selected it shows [hint].
 */
@Composable
fun ItemInfoPanel(
    channel: TvChannel?,
    info: ItemInfo?,
    hint: String,
    modifier: Modifier = Modifier,
    showCover: Boolean = true,
) {
    Column(
        modifier
            .background(Panel, RoundedCornerShape(6.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (channel == null) {
            Text(hint, color = Muted, fontSize = 18.sp, lineHeight = 27.sp)
        } else {
            val cover = info?.cover ?: channel.logo
            if (showCover && cover != null) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                )
            }
            Text(
                channel.name,
                color = Paper, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            val facts = listOfNotNull(info?.year, info?.genre, info?.duration, info?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" })
                .filter { it.isNotBlank() }
            if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), color = Muted, fontSize = 14.sp)
            resumeText(channel)?.let { Text(it, color = Lime, fontSize = 14.sp) }
            val plot = info?.plot
            if (!plot.isNullOrBlank()) {
                Text(plot, color = Paper, fontSize = 15.sp, lineHeight = 21.sp, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
