/*
 * Stores a String, two untyped values, a Modifier, a Boolean and two Ints, plus an id fixed by the
 * public constructor used, and on invoke forwards them with the given Composer and Int to one of
 * three functions. The private primary constructor keeps the id and the types of the untyped
 * values in step, so the casts in invoke match.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Composable lambda whose body is picked by the class id; each constructor sets its own id. */
class TvFeaturesLambda3 private constructor(
    val `$r8$classId`: Int,
    val `f$0`: String,
    val `f$1`: Any?,
    val `f$2`: Any?,
    val `f$3`: Modifier,
    val `f$4`: Boolean,
    val `f$5`: Int,
    val `f$6`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Sets id 2 and stores the channel and info in the untyped slots, which the last branch of
     * invoke casts back to TvChannel and ItemInfo.
     */
    constructor(channel: TvChannel, info: ItemInfo, s: String, modifier: Modifier, z: Boolean, i: Int, i1: Int) :
        this(2, s, channel, info, modifier, z, i, i1)

    /**
     * Sets id 0; the second String and the function go into the untyped slots in that order.
     */
    constructor(s: String, s1: String, function: Function0<*>, modifier: Modifier, z: Boolean, i: Int, i1: Int) :
        this(0, s, s1, function, modifier, z, i, i1)

    /**
     * Sets id 1 and reorders its arguments so s1 lands before the function, matching the layout of
     * the id 0 constructor.
     */
    constructor(s: String, function: Function0<*>, modifier: Modifier, s1: String, z: Boolean, i: Int, i1: Int) :
        this(1, s, s1, function, modifier, z, i, i1)

    override fun invoke(o: Any?, o1: Any?): Any? {
        // The id 2 branch passes the String after the channel and info, restoring the order its
        // constructor took.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$LADuG506zyufLqu8WxaYcHcYWvA`(`f$0`, `f$1` as String, `f$2` as Function0<*>, `f$3`, `f$4`, `f$5`, `f$6`, o as Composer, o1 as Int)
            1 -> MainActivityKt.`$r8$lambda$LFlXVBke6TUz0vtEIuPYYBXN2wE`(`f$0`, `f$1` as String, `f$2` as Function0<*>, `f$3`, `f$4`, `f$5`, `f$6`, o as Composer, o1 as Int)
            else -> TvFeaturesKt.`$r8$lambda$vdBimnc4U3Aa6lAZO8pob125FAg`(`f$1` as TvChannel, `f$2` as ItemInfo, `f$0`, `f$3`, `f$4`, `f$5`, `f$6`, o as Composer, o1 as Int)
        }
    }
}
