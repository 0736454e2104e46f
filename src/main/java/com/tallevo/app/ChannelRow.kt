package com.tallevo.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * One row of a channel list: number, logo, name, then [subtitle] (the programme) and [group] (the
 * group or a status line). Focus gives the lime border, [selected] the raised fill and a paper border.
 * The red key and a long press toggle the favourite; favourites wear a lime star.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelRow(
    channel: TvChannel,
    subtitle: String?,
    selected: Boolean,
    group: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // With no favourites provider, the red key and long press do nothing and no star is drawn.
    val favorites = LocalFavorites.current
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .onFocusChanged { focused = it.isFocused }
            .redKeyTogglesFavorite(favorites, channel)
            .background(if (focused || selected) PanelRaised else Panel, RoundedCornerShape(4.dp))
            .border(
                if (focused) 3.dp else 1.dp,
                when {
                    focused -> Lime
                    selected -> Paper
                    else -> Color(0xFF475563)
                },
                RoundedCornerShape(4.dp),
            )
            .combinedClickable(onClick = onClick, onLongClick = { favorites?.toggle(channel) })
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (channel.number > 0) {
            Text(channel.number.toString(), color = Muted, fontSize = 14.sp, maxLines = 1, modifier = Modifier.width(40.dp))
        }
        if (channel.logo != null && DisplayPrefs.showLogos.value) {
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.size(48.dp, 32.dp),
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = Paper, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = Lime, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (group != null) {
                Text(group, color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (channel.hasArchive) Text("⏪", color = Muted, fontSize = 13.sp)
        if (favorites != null && favorites.isFavorite(channel)) Text("★", color = Lime, fontSize = 16.sp)
    }
}
