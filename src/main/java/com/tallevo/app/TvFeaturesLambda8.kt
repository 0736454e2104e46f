/*
 * Captures a String, a Function0, a Modifier and two Ints and, on invoke, passes them with the
 * given Composer and Int to one of two TvFeaturesKt functions chosen by the id.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Composable lambda whose body is picked by the class id. */
class TvFeaturesLambda8(
    val `f$0`: String,
    val `f$1`: Function0<*>,
    val `f$2`: Modifier,
    val `f$3`: Int,
    val `f$4`: Int,
    val `$r8$classId`: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?): Any? {
        // Both branches take the same arguments in the same order; only id 0 selects the first
        // function.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$NTkJje7FfFo9xlxDarxHkVwWoOc`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, o as Composer, o1 as Int)
            else -> TvFeaturesKt.`$r8$lambda$uhcYT035MUKHyfdXNOwrSMxA2lY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, o as Composer, o1 as Int)
        }
    }
}
