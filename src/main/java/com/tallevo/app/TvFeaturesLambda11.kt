/*
 * Holds an id and two untyped captured values, and on invoke hands both to one of three functions,
 * casting them to the types that function takes.
 */
package com.tallevo.app

import androidx.media3.exoplayer.ExoPlayer

/** No-argument lambda whose body is picked by the class id. */
class TvFeaturesLambda11(val `$r8$classId`: Int, val `f$0`: Any?, val `f$1`: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        // Ids 0 and 1 are matched exactly; every other id, negative ones too, falls to the last
        // branch, which casts the values to Function1 and TvProgram.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$UFnWS6Nqw8KlwkLxofxV3q1sPwE`(`f$0` as ExoPlayer, `f$1` as Function0<*>)
            1 -> MainActivityKt.`$r8$lambda$iZM5oKOLGTmEmeptGkhH52kgX4o`(`f$0` as Function1<*, *>, `f$1` as String)
            else -> TvFeaturesKt.`$r8$lambda$Q4Dbty17H2YoxvYPX2EZhSSULVc`(`f$0` as Function1<*, *>, `f$1` as TvProgram)
        }
    }
}
