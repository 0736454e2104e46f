/*
 * Draws one channel poster in a lazy grid and marks it selected when its URL matches the preview
 * channel's URL.
 */
package com.tallevo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun LazyGridItemScope.LiveChannelGridItem(
    visibleChannels: List<TvChannel>,
    index: Int,
    previewChannel: TvChannel?,
    onSelectChannel: (TvChannel) -> Unit,
    previewFocus: FocusRequester,
) {
    val channel = visibleChannels[index]
    // With a null preview channel, no card is selected.
    val isCurrent = previewChannel?.url == channel.url
    // Only the current card gets the focus requester, so requesting previewFocus lands on the card
    // being previewed.
    PosterCard(
        channel,
        selected = isCurrent,
        onClick = { onSelectChannel(channel) },
        modifier = if (isCurrent) Modifier.focusRequester(previewFocus) else Modifier
    )
}
