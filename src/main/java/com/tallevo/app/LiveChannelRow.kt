/*
 * Renders one channel row, choosing its programme title and status text and, inside the favourites
 * group, adding key handling that moves the channel.
 */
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
    // The previewed channel is matched by URL, not by object identity.
    val isPreviewed = previewChannel?.url == channel.url
    // Declared var because a search hit or the preview and move state may overwrite it below;
    // minuteTick in the keys recomputes the current title.
    var nowTitle: String? = remember(guide, minuteTick, channel.url) {
        guide?.now(channel)?.title
    }
    // pogodak iz pretrage programa ima prednost nad trenutnim naslovom
    val programmeMatch = programmeMatchesState.value[channel.url]
    if (programmeMatch != null) {
        nowTitle = programmeMatch
    }
    // Move mode needs the group named exactly "★ Favoriti" and a non-null favorites state.
    val longPressEnabled = selectedGroup == "★ Favoriti"
    val showActionRow = longPressEnabled && favorites != null
    val movingUrl = movingUrlState.value
    // Only the row whose URL is held in the shared movingUrlState is moving, so at most one row
    // moves at a time.
    val isMoving = showActionRow && movingUrl == channel.url
    val moveKeysModifier: Modifier
    if (longPressEnabled && favorites != null) {
        // Blue starts or ends move mode for this row; while moving, Up and Down shift the channel
        // one place and OK, Enter or Back end the move.
        val moveKeys = remember(isMoving, channel, favorites) {
            MoveKeysHandler(isMoving, channel, favorites, movingUrlState)
        }
        moveKeysModifier = Modifier.onPreviewKeyEvent(moveKeys)
    } else {
        moveKeysModifier = Modifier
    }
    // Only the previewed row attaches previewFocus, so focus requests on it land on that row.
    val channelItemModifier = moveKeysModifier.then(if (isPreviewed) Modifier.focusRequester(previewFocus) else Modifier)
    // Previewed and moving rows show no programme title, even a search hit.
    if (isPreviewed || isMoving) {
        nowTitle = null
    }
    val useFocusHighlight = isPreviewed || isMoving
    // Tekst ispod reda: uputstvo za pomjeranje, nastavak gledanja ili grupa, a za pregled šta radi OK
    val statusText: String? = when {
        // Branches are checked in order: a moving, previewed series shows the move hint, not the
        // episodes hint.
        isMoving -> "↕ Pomjeranje: ▲▼ pomjeri, OK gotovo"
        showActionRow && !isPreviewed -> channel.group + " · 🔵 pomjeri"
        // A non-previewed row outside move mode shows its resume text if there is any, else its
        // group.
        !isPreviewed -> resumeText(channel) ?: channel.group
        channel.isSeries -> "OK ponovo za epizode"
        contentKind != TvContentKind.LIVE -> "OK ponovo za pokretanje"
        else -> "Pregled · OK ponovo za cijeli ekran"
    }
    // Remembered so the row keeps the same lambda while the callback and channel are unchanged.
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
