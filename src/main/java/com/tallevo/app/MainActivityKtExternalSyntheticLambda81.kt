/*
 * With classId 0 the function receives a LazyListScope and passes a list, CategoryRules, text, a
 * FocusRequester and a callback to MainActivityKt. With classId 1 it receives a String and passes
 * four MutableState holders and text to MainActivityKt$TalleVoApp$26$1.
 */
package com.tallevo.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// Holds two lambda bodies; the constructor used sets classId and what the shared slots contain.
/* synthetic */ class MainActivityKtExternalSyntheticLambda81 : Function1<Any?, Any?> {
    @JvmField val classId: Int
    /**
     * List for classId 0, MutableState for 1; rulesOrState, requesterOrState and callbackOrState
     * share the same split, holding CategoryRules, FocusRequester and Function1 for 0 and a
     * MutableState for 1.
     */
    @JvmField val listOrState: Any
    @JvmField val text: String
    @JvmField val rulesOrState: Any
    @JvmField val requesterOrState: Any
    @JvmField val callbackOrState: Any

    constructor(state1: MutableState<*>, text: String, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>) {
        this.classId = 1
        this.listOrState = state1
        this.text = text
        this.rulesOrState = state2
        this.requesterOrState = state3
        this.callbackOrState = state4
    }

    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val scope = arg as LazyListScope
                return MainActivityKt.`$r8$lambda$1wgqOY6UiUTBzk5Eesqr9LtFQF0`(listOrState as List<*>, rulesOrState as CategoryRules, text, requesterOrState as FocusRequester, callbackOrState as Function1<*, *>, scope)
            }
            else -> {
                val value = arg as String
                // The incoming String goes last, after the four states, with text in second
                // position; a non-String argument throws ClassCastException before the call.
                return `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$Zm6N2VS_CO57lBz3s_V4dssg9SU`(listOrState as MutableState<*>, text, rulesOrState as MutableState<*>, requesterOrState as MutableState<*>, callbackOrState as MutableState<*>, value)
            }
        }
    }

    constructor(list: List<*>, rules: CategoryRules, text: String, requester: FocusRequester, callback: Function1<*, *>) {
        this.classId = 0
        this.listOrState = list
        this.rulesOrState = rules
        this.text = text
        this.requesterOrState = requester
        this.callbackOrState = callback
    }
}
