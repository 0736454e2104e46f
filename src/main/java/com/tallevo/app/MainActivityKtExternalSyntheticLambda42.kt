/*
 * Packages a coroutine scope, a Context, a NorApi and eight MutableState holders as a no-argument
 * function that forwards them all to one of two targets.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* synthetic */ class MainActivityKtExternalSyntheticLambda42(
    @JvmField val scope: CoroutineScope,
    @JvmField val state1: MutableState<*>,
    @JvmField val context: Context,
    @JvmField val api: NorApi,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val classId: Int
) : Function0<Any?> {

    /**
     * classId 0 calls the MainActivityKt method; any other value, including 1, calls the one in
     * MainActivityKt$TalleVoApp$26$1, with the same eleven arguments in the same order.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$IYx_ip1jUK_qUo5_2MFGFERZm4E`(scope, state1, context, api, state2, state3, state4, state5, state6, state7, state8)
            else -> return `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$r7sWzCORnVeQ8w98r3nVVa_ctus`(scope, state1, context, api, state2, state3, state4, state5, state6, state7, state8)
        }
    }
}
