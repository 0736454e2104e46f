/*
 * Zero-argument callback that passes its stored channel to the selection callback.
 */
package com.tallevo.app

private class ChannelSelectAction(
    private val onSelectChannel: (TvChannel) -> Unit,
    private val item: TvChannel
) : () -> Unit {
    override fun invoke() = onSelectChannel(item)
}
