/*
 * Captures a Context for a no-argument function; classId 0 forwards it to a MainActivityKt method,
 * any other value to one in MainActivityKt$TalleVoApp$26$1.
 */
package com.tallevo.app

import android.content.Context

/* synthetic */ class MainActivityKtExternalSyntheticLambda53(
    @JvmField val context: Context,
    @JvmField val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$_7rEc4NJq1mai6Y_bvg4yYudCsI`(context)
            else -> return `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$jq5tyG5mYy2v_cppvjg0MZItB_k`(context)
        }
    }
}
