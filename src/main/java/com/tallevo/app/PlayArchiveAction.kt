/*
 * Wraps playArchive as a (TvProgram) -> Unit value, so the program is the only argument supplied
 * per call.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class PlayArchiveAction(
	private val activeChannel: TvChannel?,
	private val scope: CoroutineScope,
	private val selectedPlaylist: MutableState<TvPlaylist?>,
	private val token: MutableState<String?>,
	private val api: NorApi,
	private val archiveUrl: MutableState<String?>,
	private val archiveProgram: MutableState<TvProgram?>,
	private val error: MutableState<String>
) : (TvProgram) -> Unit {
	override fun invoke(program: TvProgram) {
		playArchive(activeChannel, scope, selectedPlaylist, token, api, archiveUrl, archiveProgram, error, program)
	}
}
