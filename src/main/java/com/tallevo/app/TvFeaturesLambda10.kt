/*
 * Holds six captured values and an id, and on invoke forwards them, with the Composer and Int it
 * is given, to one of two TvFeaturesKt functions. The id picks the function and the types the
 * second and third values are cast to.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Composable lambda whose body is picked by the class id. */
class TvFeaturesLambda10(
    val `f$0`: String,
    val `f$1`: Any?,
    val `f$2`: Any?,
    val `f$3`: Modifier,
    val `f$4`: Int,
    val `f$5`: Int,
    val `$r8$classId`: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument must be a Composer and the second an Int, or the casts throw
     * ClassCastException before any target runs.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (`$r8$classId`) {
            // Id 0 reads the second and third captured values as Function0; any other id reads
            // them as String and Float.
            0 -> TvFeaturesKt.`$r8$lambda$vJ6QBGmuPIAhRttalR0ydd_AQ6Q`(`f$0`, `f$1` as Function0<*>, `f$2` as Function0<*>, `f$3`, `f$4`, `f$5`, o as Composer, o1 as Int)
            else -> TvFeaturesKt.`$r8$lambda$_HkiQy7ykN_UPsz2FORMNS0QOFE`(`f$0`, `f$1` as String, `f$2` as Float, `f$3`, `f$4`, `f$5`, o as Composer, o1 as Int)
        }
    }
}
