/*
 * A zero-argument action that selects its captured channel when invoked.
 */
package com.tallevo.app

internal class SelectChannelAction(
    internal val onSelectChannel: (TvChannel) -> Unit,
    internal val channel: TvChannel
) : Function0<Unit> {
    override fun invoke() {
        onSelectChannel(channel)
    }
}
