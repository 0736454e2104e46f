/*
 * Wraps jumpToNumber as an (Int) -> Unit value, fixing every argument except the channel number
 * when the instance is built and forwarding them unchanged on each call.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

internal class JumpToNumberAction(
	private val shownChannels: List<TvChannel>,
	private val previousChannel: MutableState<TvChannel?>,
	private val previewChannel: MutableState<TvChannel?>,
	private val playing: MutableState<TvChannel?>,
	private val selectedGroup: MutableState<String>,
	private val archiveOnly: MutableState<Boolean>
) : (Int) -> Unit {
	override fun invoke(number: Int) {
		jumpToNumber(shownChannels, previousChannel, previewChannel, playing, selectedGroup, archiveOnly, number)
	}
}
