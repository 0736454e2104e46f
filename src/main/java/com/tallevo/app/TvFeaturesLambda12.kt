/*
 * Captures an ExoPlayer, a Function0 and a MutableState and passes all three, in that order, to
 * one of two TvFeaturesKt functions chosen by the id.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Player callback whose body is picked by the class id. */
class TvFeaturesLambda12(
    val `f$0`: ExoPlayer,
    val `f$1`: Function0<*>,
    val `f$2`: MutableState<*>,
    val `$r8$classId`: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Only id 0 reaches the first function; any other value reaches the second, so no id is
        // rejected.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$_reBXLPtL_b2RIzCZFC1pOiAmJ4`(`f$0`, `f$1`, `f$2`)
            else -> TvFeaturesKt.`$r8$lambda$kgJcRlDvqtTkEs80mOsZjixjH7Q`(`f$0`, `f$1`, `f$2`)
        }
    }
}
