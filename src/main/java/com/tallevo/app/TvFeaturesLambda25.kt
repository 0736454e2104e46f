package com.tallevo.app

import androidx.compose.runtime.State

/** No-argument lambda over one captured value, picked by the class id. */
class TvFeaturesLambda25(val `$r8$classId`: Int, val `f$0`: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        // Id 0 needs a State capture; any other id treats the capture as a Function0.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$YZI9XFnROTn2kKRkGr7Y1Fq0Z40`(`f$0` as State<*>)
            else -> MainActivityKt.`$r8$lambda$ZYLSt2JFDXGSNN4QoDeEzx4hajg`(`f$0` as Function0<*>)
        }
    }
}
