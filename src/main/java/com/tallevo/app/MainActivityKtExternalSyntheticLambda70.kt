/*
 * Binds five MutableState holders into a no-argument function; classId 0 forwards them to one
 * MainActivityKt method and any other value to a second, both taking the five in the same order.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

/* synthetic */ class MainActivityKtExternalSyntheticLambda70(
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$DdtdHY5iDiJaR_pWSmCUIlIDNFw`(state1, state2, state3, state4, state5)
            else -> return MainActivityKt.`$r8$lambda$lJMUlqLSkfiZ5ssDASapiM8aIP8`(state1, state2, state3, state4, state5)
        }
    }
}
