package com.tallevo.app

/** No-argument lambda over a captured callback, picked by the class id. */
class TvFeaturesLambda36(val `f$0`: Function1<*, *>, val `$r8$classId`: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // Ids 0 and 1 each have a body; 2 and any other value run the last.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$fl2WqJK0AJaT4vxvORTwgsfK6v0`(`f$0`)
            1 -> MainActivityKt.`$r8$lambda$IMJjP3ymvn1wy9tv1Mc5MS3YUqs`(`f$0`)
            else -> MainActivityKt.`$r8$lambda$hDYF2LBSCGADCk8L9udDg8suG74`(`f$0`)
        }
    }
}
