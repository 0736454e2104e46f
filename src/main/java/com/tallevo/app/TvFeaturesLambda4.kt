/*
 * Holds an untyped value, a Modifier, two Ints and an id, and on invoke passes them with the given
 * Composer and Int to one of seven TvFeaturesKt functions. The two public constructors decide
 * whether the untyped value is a String or a List.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Composable lambda whose body is picked by the class id. */
class TvFeaturesLambda4 private constructor(
    val `$r8$classId`: Int,
    val `f$0`: Any?,
    val `f$1`: Modifier,
    val `f$2`: Int,
    val `f$3`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Always sets id 6, so a list-backed instance reaches the last branch, which passes the
     * Modifier before the list.
     */
    constructor(modifier: Modifier, list: List<*>, i: Int, i1: Int) : this(6, list, modifier, i, i1)

    /**
     * The caller supplies the id as i2; it must be 0 to 5, since an id of 6 or more, or a negative
     * one, sends the String to the branch that casts it to List and throws ClassCastException.
     */
    constructor(s: String, modifier: Modifier, i: Int, i1: Int, i2: Int) : this(i2, s, modifier, i, i1)

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$jCXGFGd5TjijyOBzG7_0P39wMU4`(`f$0` as String, `f$1`, `f$2`, `f$3`, o as Composer, o1 as Int)
            1 -> TvFeaturesKt.`$r8$lambda$e_3GDiFJRHjitbpigyjz0wXk9Ck`(`f$0` as String, `f$1`, `f$2`, `f$3`, o as Composer, o1 as Int)
            2 -> TvFeaturesKt.`$r8$lambda$wB6es0wqb6CZZamEObPakEVblNI`(`f$0` as String, `f$1`, `f$2`, `f$3`, o as Composer, o1 as Int)
            3 -> TvFeaturesKt.`$r8$lambda$cXVU9MXyQTxpgworFUXw1kczZTQ`(`f$0` as String, `f$1`, `f$2`, `f$3`, o as Composer, o1 as Int)
            4 -> TvFeaturesKt.`$r8$lambda$Q0XjwiM4boDjN4YQ24_HYEX1fnM`(`f$0` as String, `f$1`, `f$2`, `f$3`, o as Composer, o1 as Int)
            5 -> TvFeaturesKt.`$r8$lambda$DZ5F10Tn5geBmuvneDa4dtuVc6A`(`f$0` as String, `f$1`, `f$2`, `f$3`, o as Composer, o1 as Int)
            else -> TvFeaturesKt.`$r8$lambda$jv_fUFAwlFZrAH7ZK4cVGwPCONw`(`f$1`, `f$0` as List<*>, `f$2`, `f$3`, o as Composer, o1 as Int)
        }
    }
}
