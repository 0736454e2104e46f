/*
 * Draws the channel row at index, with the title of the guide's current programme as its subtitle.
 */
package com.tallevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.ChannelItemContent(
    index: Int,
    items: List<TvChannel>,
    guide: EpgGuide?,
    selectedChannel: TvChannel,
    onSelectChannel: (TvChannel) -> Unit,
) {
    val channel = items[index]
    // A row counts as selected by url, so any channel with the selected channel's URL is marked;
    // the subtitle is null without a guide or current programme.
    ChannelRow(
        channel = channel,
        subtitle = guide?.now(channel)?.title,
        selected = channel.url == selectedChannel.url,
        group = channel.group,
        onClick = { onSelectChannel(channel) },
    )
}
