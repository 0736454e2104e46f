/*
 * Binds an action and a MutableState into a no-argument function; classId 0 calls one
 * MainActivityKt method and any other value calls a second, both with action then state.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

/* synthetic */ class MainActivityKtExternalSyntheticLambda48(
    @JvmField val action: Function0<*>,
    @JvmField val state: MutableState<*>,
    @JvmField val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$OPCEEq_p4eO5CEuIzadWY7eeXbo`(action, state)
            else -> return MainActivityKt.`$r8$lambda$NQB2dY0Klmn5eUU5nhNchmXIZ7Q`(action, state)
        }
    }
}
