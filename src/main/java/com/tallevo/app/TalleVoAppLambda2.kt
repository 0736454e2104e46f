/*
 * Sends one untyped argument to one of four handlers chosen by the constructor's $id. Each handler
 * also gets the context and the pinModal state.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class TalleVoAppLambda2(
    private val `$context`: Context,
    private val `$pinModal`: MutableState<String?>,
    private val `$id`: Int,
) : (Any?) -> Any? {
    /**
     * With $id 0 the argument must be a String, with 1 an Int, and with 2 or any other value a
     * Boolean. A mismatch makes the cast throw.
     */
    override fun invoke(p1: Any?): Any = when (`$id`) {
        0 -> handleString(`$context`, `$pinModal`, p1 as String)
        1 -> handleInt(`$context`, `$pinModal`, p1 as Int)
        2 -> handleFlag(`$context`, `$pinModal`, p1 as Boolean)
        else -> handleFlagAlt(`$context`, `$pinModal`, p1 as Boolean)
    }
}
