/*
 * Holds every argument of one player screen call, along with its change and default bitmasks, so
 * the screen can be called again with the same inputs.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

// Recomposition restart block: re-invokes the player screen with the captured arguments.
class PlayerScreenRestart(
    val channel: TvChannel,
    val playlist: TvPlaylist,
    val player: ExoPlayer,
    val api: NorApi,
    val text: String,
    val modifier: Modifier,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val firstList: List<Any?>,
    val secondList: List<Any?>,
    val secondText: String,
    val guide: EpgGuide,
    val timestamp: Long,
    val program: TvProgram,
    val firstCallback: (Any?) -> Unit,
    val secondCallback: (Any?) -> Unit,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val thirdCallback: (Any?) -> Unit,
    val fourthCallback: (Any?) -> Unit,
    val fifthCallback: (Any?) -> Unit,
    val fourthAction: () -> Unit,
    val thirdFlag: Boolean,
    val kind: TvContentKind,
    val sixthCallback: (Any?) -> Unit,
    val info: ItemInfo,
    val ui: PlaybackUi,
    val fifthAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The stored changed, changed1, changed2 and defaults values are passed on as they are,
     * followed by the composer and flags for this call. The argument order must match the
     * parameters of restartPlayerScreen.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return restartPlayerScreen(channel, playlist, player, api, text, modifier, firstFlag, secondFlag, firstList, secondList, secondText, guide, timestamp, program, firstCallback, secondCallback, firstAction, secondAction, thirdAction, thirdCallback, fourthCallback, fifthCallback, fourthAction, thirdFlag, kind, sixthCallback, info, ui, fifthAction, changed, changed1, changed2, defaults, composer, changedFlags)
    }
}
