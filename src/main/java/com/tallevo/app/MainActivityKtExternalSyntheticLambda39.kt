/*
 * Adapts a player, playback UI, int array and three MutableState holders into a one-argument
 * function that receives a DisposableEffectScope and forwards everything to one of two
 * MainActivityKt methods. Each constructor fixes classId and decides whether ownerOrScope holds a
 * LifecycleOwner or a CoroutineScope. invoke later casts that slot back according to classId, so
 * the constructor chosen and the branch taken must stay paired.
 */
package com.tallevo.app

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

// Holds two DisposableEffect bodies; classId selects which one runs.
/* synthetic */ class MainActivityKtExternalSyntheticLambda39 : Function1<Any?, Any?> {
    @JvmField val classId: Int
    /**
     * Holds a LifecycleOwner when classId is 1 and a CoroutineScope when it is 0; a mismatch still
     * compiles and only fails, with a ClassCastException, when the effect runs.
     */
    @JvmField val ownerOrScope: Any
    @JvmField val player: ExoPlayer
    @JvmField val state1: MutableState<*>
    @JvmField val state2: MutableState<*>
    @JvmField val state3: MutableState<*>
    @JvmField val intArray: IntArray
    @JvmField val playbackUi: PlaybackUi

    constructor(owner: LifecycleOwner, player: ExoPlayer, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, intArray: IntArray, playbackUi: PlaybackUi) {
        this.classId = 1
        this.ownerOrScope = owner
        this.player = player
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.intArray = intArray
        this.playbackUi = playbackUi
    }

    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val scope = arg as DisposableEffectScope
                // Argument order differs from the other branch: player and playbackUi come first,
                // and the scope is passed fifth.
                return MainActivityKt.`$r8$lambda$DZ9IU5U64_DnWGJ9uGc_NWdPyno`(player, playbackUi, intArray, state1, ownerOrScope as CoroutineScope, state2, state3, scope)
            }
            else -> {
                val scope = arg as DisposableEffectScope
                return MainActivityKt.`$r8$lambda$oEYkJ3WCMkhlLdHwnwOQNaBxKm8`(ownerOrScope as LifecycleOwner, player, state1, state2, state3, intArray, playbackUi, scope)
            }
        }
    }

    constructor(player: ExoPlayer, playbackUi: PlaybackUi, intArray: IntArray, state1: MutableState<*>, coroutineScope: CoroutineScope, state2: MutableState<*>, state3: MutableState<*>) {
        this.classId = 0
        this.player = player
        this.playbackUi = playbackUi
        this.intArray = intArray
        this.state1 = state1
        this.ownerOrScope = coroutineScope
        this.state2 = state2
        this.state3 = state3
    }
}
