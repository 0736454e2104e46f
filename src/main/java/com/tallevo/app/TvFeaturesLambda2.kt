/*
 * Captures one MutableState and, when invoked with one argument, passes the state and that
 * argument to one of thirteen functions in TvFeaturesKt, MainActivityKt, CategoryPrefsKt,
 * ContinueWatchingKt and the MainActivityKt$TalleVoApp$26$1 class. The id chooses the target and
 * so fixes the type the argument is cast to: FocusState, String or TvChannel.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** One-argument lambda over a state, whose body is picked by the class id. */
class TvFeaturesLambda2(val `f$0`: MutableState<*>, val `$r8$classId`: Int) : Function1<Any?, Any?> {
    /**
     * The argument type must match the id: id 4 expects a TvChannel, so passing a String with id 4
     * throws ClassCastException before the target runs.
     */
    override fun invoke(o: Any?): Any? {
        // Ids 1, 2, 3, 7 and 8 take a String and id 4 a TvChannel; ids 0, 5, 6, 9, 10 and 11 and
        // any other value, negative or above 11, take a FocusState.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$xWmrZH0nO3fD6OSeziVR4i_oriA`(`f$0`, o as FocusState)
            1 -> `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$uMcEE4YFsa5TClKfBlwEuTd6Il4`(`f$0`, o as String)
            2 -> `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$IENC1Je99bV9l_BBXVvDaYP_WW8`(`f$0`, o as String)
            3 -> `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$YRUWcRF_Tjw5Sj8pynbgxHQvnLs`(`f$0`, o as String)
            4 -> `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$MnS_Qo1MSqKZwI7rhYkE3ceLmTc`(`f$0`, o as TvChannel)
            5 -> CategoryPrefsKt.`$r8$lambda$VAUeZ233Jtu14vw__v2DY6ENQnM`(`f$0`, o as FocusState)
            6 -> ContinueWatchingKt.`$r8$lambda$WmYcSkN39Umsya47yKNbqR4PwGM`(`f$0`, o as FocusState)
            7 -> MainActivityKt.`$r8$lambda$gf94wcwyoGJ63ZtWQQnyvmRIvwU`(`f$0`, o as String)
            8 -> MainActivityKt.`$r8$lambda$YQ14bagGLVit9rMdwo85bBYQTM0`(`f$0`, o as String)
            9 -> MainActivityKt.`$r8$lambda$mp9lBpC0U2H9Z1w0ihQzXl2mT_g`(`f$0`, o as FocusState)
            10 -> TvFeaturesKt.`$r8$lambda$WeJ0nPXNimAj5ffRO4JfwedW66M`(`f$0`, o as FocusState)
            11 -> TvFeaturesKt.`$r8$lambda$QJ8qW90y9iv9P0Htr4p519oQ5CU`(`f$0`, o as FocusState)
            else -> TvFeaturesKt.`$r8$lambda$_VrS2F7QTJi331Pd_xKitmWKijw`(`f$0`, o as FocusState)
        }
    }
}
