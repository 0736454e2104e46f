package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Group name for titles started on this device.
internal const val CONTINUE_GROUP = "▶ Nastavi gledati"

// The resume line for a movie or episode; null for live channels, series and
// titles without a saved point.
internal fun resumeText(channel: TvChannel): String? {
    // Live channels and series return null before the store is read. Points are keyed by URL, so
    // entries that share a URL share one resume line.
    if (channel.isLive || channel.isSeries) return null
    val point = ResumeStore.points[channel.url] ?: return null
    return "▶ nastavi od ${formatPlayTime(point.positionMs)} / " +
        formatPlayTime(point.durationMs)
}

// Play time as h:mm:ss, or m:ss under an hour; for example 3_723_000 ms gives "1:02:03".
internal fun formatPlayTime(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = (total % 60).toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$s" else "$m:$s"
}

// Entries added in the last 7 days count as new; entries without an added time never do.
private const val NEW_WINDOW_MS = 7L * 24 * 60 * 60 * 1000

internal fun isNew(channel: TvChannel): Boolean =
    channel.addedAt?.let { it > System.currentTimeMillis() - NEW_WINDOW_MS } == true

// Newest added first; entries without an added time go last.
internal fun newestFirst(channels: List<TvChannel>): List<TvChannel> =
    channels.sortedByDescending { it.addedAt ?: 0L }

// The portrait card for movies, series and episodes. It shows the logo, or
// the title when there is none; a favourite wears a lime star, a new entry a
// lime NOVO badge, and anything watched a lime progress bar under its art.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterCard(
    channel: TvChannel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focus comes from onFocusChanged below and drives both the background and the border.
    var focused by remember { mutableStateOf(false) }
    // With no favourites provider, the red key and long press do nothing and no star is drawn.
    val favorites = LocalFavorites.current
    // Series have no resume point of their own.
    val watched = if (channel.isSeries) null else ResumeStore.points[channel.url]?.fraction
    Column(
        modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            // The remote's red key toggles the favourite on the focused card.
            .redKeyTogglesFavorite(favorites, channel)
            .background(
                when {
                    // Focus is checked first, so a focused and selected card looks focused. Both
                    // share the raised fill, and only the border tells them apart: 3 dp lime for
                    // focus, 1 dp paper for selection.
                    focused -> PanelRaised
                    selected -> PanelRaised
                    else -> Panel
                },
                RoundedCornerShape(6.dp),
            )
            .border(
                if (focused) 3.dp else 1.dp,
                when {
                    focused -> Lime
                    selected -> Paper
                    else -> Color(0xFF475563)
                },
                RoundedCornerShape(6.dp),
            )
            .combinedClickable(
                onClick = onClick,
                // A long press toggles the favourite.
                onLongClick = { favorites?.toggle(channel) },
            )
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The art box keeps 2:3, so its height is 1.5 times the card width, for example 120 dp
        // wide gives 180 dp tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Ink, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // With logos turned off, every card is lettered with its title, even one that has a
            // logo.
            if (channel.logo != null && DisplayPrefs.showLogos.value) {
                AsyncImage(
                    model = channel.logo,
                    contentDescription = null,
                    contentScale = ContentScale.Crop, // posters are cropped, not letterboxed
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Without a logo the card is lettered with its title.
                Text(
                    channel.name.take(40),
                    color = Muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(8.dp),
                )
            }
            // Favourite star in the top-right corner.
            if (favorites != null && favorites.isFavorite(channel)) {
                // The badges are drawn after the art so they sit on top of it.
                Text(
                    "★",
                    color = Lime,
                    fontSize = 18.sp,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                )
            }
            // Badge for recently updated entries.
            if (isNew(channel)) {
                Text(
                    "NOVO",
                    color = Ink,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(Lime, RoundedCornerShape(3.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            // Progress bar for the saved resume point.
            if (watched != null) {
                // The lime bar's width is the saved fraction of the track, for example 0.25 fills
                // a quarter of it.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Ink.copy(alpha = 0.8f), RectangleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(watched)
                            .height(5.dp)
                            .background(Lime, RectangleShape),
                    )
                }
            }
        }
        Text(
            channel.name,
            color = Paper,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 16.sp,
            modifier = Modifier
                .padding(start = 2.dp, top = 6.dp, end = 2.dp)
                // Room for two lines on every card, so the cards line up.
                .height(34.dp),
        )
    }
}

/** The remote's red key toggles the favourite of the focused item (cards and channel rows). */
internal fun Modifier.redKeyTogglesFavorite(favorites: FavoritesState?, channel: TvChannel): Modifier =
    onPreviewKeyEvent { event ->
        val key = event.nativeKeyEvent
        // Only ACTION_DOWN toggles, so one press flips the favourite once instead of again
        // on key up. Other keys and the up event fall through unhandled.
        if (favorites != null &&
            key.action == android.view.KeyEvent.ACTION_DOWN &&
            key.keyCode in RED_KEYS
        ) {
            favorites.toggle(channel)
            // Returning true consumes the key so it does not reach handlers further down
            // the chain.
            true
        } else {
            false
        }
    }
