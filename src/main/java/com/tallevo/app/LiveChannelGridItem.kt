package com.tallevo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class LiveChannelGridItem(
    internal val visibleChannels: List<TvChannel>,
    internal val previewChannel: TvChannel?,
    internal val onSelectChannel: (TvChannel) -> Unit,
    internal val previewFocus: FocusRequester
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyGridItemScope,
        index: Int
    ) {
        val channel = visibleChannels[index]
        // Channels are matched by url rather than object identity, so an equal-url copy of the
        // preview channel still counts as current.
        val isCurrent = previewChannel?.url == channel.url
        PosterCard(
            channel,
            selected = isCurrent,
            onClick = { onSelectChannel(channel) },
            modifier = if (isCurrent) Modifier.focusRequester(previewFocus) else Modifier
        )
    }
}
