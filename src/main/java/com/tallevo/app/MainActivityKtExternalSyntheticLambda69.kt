/*
 * Turns fifteen captured fields into a no-argument function that forwards them to one of three
 * targets, two in MainActivityKt and one in MainActivityKt$TalleVoApp$26$1. Three fields are
 * shared slots whose content depends on the constructor used: the classId 0 constructor stores a
 * MutableState, an ExoPlayer and a TvChannel in them, the classId 1 constructor a CoroutineScope,
 * a NorApi and a String, and the classId 2 constructor a Function0, an ExoPlayer and a TvChannel.
 * invoke casts each slot back by classId, so each constructor must store exactly the types its
 * branch expects; a mismatch compiles and only fails when the function is invoked.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

// Holds three lambda bodies; the constructor used sets classId and what the shared slots contain.
/* synthetic */ class MainActivityKtExternalSyntheticLambda69 : Function0<Any?> {
    @JvmField val classId: Int
    @JvmField val context: Context
    /**
     * CoroutineScope for classId 1, Function0 for 2, and for 0 the last MutableState argument of
     * its constructor rather than a stateN field.
     */
    @JvmField val scopeStateOrAction: Any
    /**
     * The stateN names follow parameter position, not meaning: the value in state9 comes before
     * the channel in the classId 0 constructor but after context in the classId 2 constructor.
     */
    @JvmField val state1: MutableState<*>
    @JvmField val state2: MutableState<*>
    @JvmField val state3: MutableState<*>
    @JvmField val state4: MutableState<*>
    @JvmField val state5: MutableState<*>
    @JvmField val state6: MutableState<*>
    @JvmField val state7: MutableState<*>
    /**
     * ExoPlayer for classIds 0 and 2, NorApi for 1.
     */
    @JvmField val playerOrApi: Any
    /**
     * TvChannel for classIds 0 and 2, String for 1.
     */
    @JvmField val channelOrText: Any
    @JvmField val state8: MutableState<*>
    @JvmField val state9: MutableState<*>
    @JvmField val state10: MutableState<*>

    /**
     * Sets classId 1; like the other two constructors it must assign every field, since all are
     * vals.
     */
    constructor(context: Context, coroutineScope: CoroutineScope, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, api: NorApi, text: String, state8: MutableState<*>, state9: MutableState<*>, state10: MutableState<*>) {
        this.classId = 1
        this.context = context
        this.scopeStateOrAction = coroutineScope
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.state4 = state4
        this.state5 = state5
        this.state6 = state6
        this.state7 = state7
        this.playerOrApi = api
        this.channelOrText = text
        this.state8 = state8
        this.state9 = state9
        this.state10 = state10
    }

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val channel = channelOrText as TvChannel
                // Arguments follow the classId 0 constructor's parameter order, with the
                // MutableState slot passed last.
                return MainActivityKt.`$r8$lambda$SX5sBCC6xgOVQ_CO_DqfJuJ_RhE`(state1, playerOrApi as ExoPlayer, state2, state3, state4, state5, state6, state7, state8, state9, channel, context, state10, scopeStateOrAction as MutableState<*>)
            }
            1 -> {
                val text = channelOrText as String
                return `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$DeZO2_13Nzrg_uirpZ0xMyBaFXw`(context, scopeStateOrAction as CoroutineScope, state1, state2, state3, state4, state5, state6, state7, playerOrApi as NorApi, text, state8, state9, state10)
            }
            else -> {
                val channel = channelOrText as TvChannel
                // Here the action comes first and context precedes state9 and state10, mirroring
                // the classId 2 constructor.
                return MainActivityKt.`$r8$lambda$rewxLU8gwRsNkDLxDT_ek5afnEc`(scopeStateOrAction as Function0<*>, playerOrApi as ExoPlayer, state1, state2, state3, state4, state5, state6, state7, state8, channel, context, state9, state10)
            }
        }
    }

    constructor(state1: MutableState<*>, player: ExoPlayer, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>, channel: TvChannel, context: Context, state10: MutableState<*>, lastState: MutableState<*>) {
        this.classId = 0
        this.state1 = state1
        this.playerOrApi = player
        this.state2 = state2
        this.state3 = state3
        this.state4 = state4
        this.state5 = state5
        this.state6 = state6
        this.state7 = state7
        this.state8 = state8
        this.state9 = state9
        this.channelOrText = channel
        this.context = context
        this.state10 = state10
        this.scopeStateOrAction = lastState
    }

    constructor(action: Function0<*>, player: ExoPlayer, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, channel: TvChannel, context: Context, state9: MutableState<*>, state10: MutableState<*>) {
        this.classId = 2
        this.scopeStateOrAction = action
        this.playerOrApi = player
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.state4 = state4
        this.state5 = state5
        this.state6 = state6
        this.state7 = state7
        this.state8 = state8
        this.channelOrText = channel
        this.context = context
        this.state9 = state9
        this.state10 = state10
    }
}
