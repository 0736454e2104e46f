/*
 * Wraps stepChannel as an (Int) -> Unit value whose only per-call argument is the direction.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

internal class StepChannelAction(
	private val activeChannel: TvChannel?,
	private val shownChannels: List<TvChannel>,
	private val favoritesState: FavoritesState,
	private val selectedGroup: MutableState<String>,
	private val archiveOnly: MutableState<Boolean>,
	private val searchQuery: MutableState<String>,
	private val previewChannel: MutableState<TvChannel?>,
	private val playing: MutableState<TvChannel?>
) : (Int) -> Unit {
	/**
	 * activeChannel and shownChannels are fixed when the instance is built, so a changed channel
	 * list needs a new instance, while the state holders are read at call time.
	 */
	override fun invoke(direction: Int) {
		stepChannel(activeChannel, shownChannels, favoritesState, selectedGroup, archiveOnly, searchQuery, previewChannel, playing, direction)
	}
}
