package com.tallevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

@Composable
internal fun LazyItemScope.LiveChannelRow(
    items: List<TvChannel>,
    index: Int,
    previewChannel: TvChannel?,
    guide: EpgGuide?,
    minuteTick: Long,
    selectedGroup: String,
    favorites: FavoritesState?,
    previewFocus: FocusRequester,
    contentKind: TvContentKind,
    onSelectChannel: (TvChannel) -> Unit,
    programmeMatchesState: State<Map<String, String>>,
    movingUrlState: MutableState<String?>,
) {
    val channel = items[index]
    // A row counts as the previewed one when its url matches the preview channel's url.
    val areEqual = previewChannel?.url == channel.url
    var nowTitle: String? = remember(guide, minuteTick, channel.url) {
        guide?.now(channel)?.title
    }
    // pogodak iz pretrage programa ima prednost nad trenutnim naslovom
    val value = programmeMatchesState.value[channel.url]
    if (value != null) {
        nowTitle = value
    }
    // Reordering is offered only inside the group named exactly "★ Favoriti".
    val longPressEnabled = selectedGroup == "★ Favoriti"
    val showActionRow = longPressEnabled && favorites != null
    val movingUrl = movingUrlState.value
    val movingChannel = showActionRow && movingUrl == channel.url
    val click3: Modifier
    if (longPressEnabled && favorites != null) {
        // Blue starts or ends move mode for this row; while moving, Up and Down shift the channel
        // one place and OK, Enter or Back end the move.
        val moveKeys = remember(movingChannel, channel, favorites) {
            MoveKeysHandler(movingChannel, channel, favorites, movingUrlState)
        }
        click3 = Modifier.onPreviewKeyEvent(moveKeys)
    } else {
        click3 = Modifier
    }
    // Only the previewed row gets previewFocus, so focus can be sent back to it.
    val channelItemModifier = click3.then(if (areEqual) Modifier.focusRequester(previewFocus) else Modifier)
    // The previewed or moving row shows no programme title. Its status line carries the
    // instructions instead.
    if (areEqual || movingChannel) {
        nowTitle = null
    }
    val useFocusHighlight = areEqual || movingChannel
    // Tekst ispod reda: uputstvo za pomjeranje, nastavak gledanja ili grupa, a za pregled šta radi OK
    val statusText: String? = when {
        movingChannel -> "↕ Pomjeranje: ▲▼ pomjeri, OK gotovo"
        showActionRow && !areEqual -> channel.group + " · 🔵 pomjeri"
        !areEqual -> resumeText(channel) ?: channel.group
        channel.isSeries -> "OK ponovo za epizode"
        contentKind != TvContentKind.LIVE -> "OK ponovo za pokretanje"
        else -> "Pregled · OK ponovo za cijeli ekran"
    }
    val onClick = remember(onSelectChannel, channel) {
        { onSelectChannel(channel) }
    }
    ChannelRow(
        channel,
        nowTitle,
        useFocusHighlight,
        statusText,
        onClick,
        channelItemModifier,
    )
}
