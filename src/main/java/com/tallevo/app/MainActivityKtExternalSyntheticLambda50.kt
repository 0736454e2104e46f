/*
 * Binds a callback and a Boolean into a no-argument function that forwards both to one of two
 * MainActivityKt methods, chosen by whether classId is 0.
 */
package com.tallevo.app

/* synthetic */ class MainActivityKtExternalSyntheticLambda50(
    @JvmField val callback: Function1<*, *>,
    @JvmField val flag: Boolean,
    @JvmField val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$ZE25nXupH3y2H1cRfAueJkO47Fs`(callback, flag)
            else -> return MainActivityKt.`$r8$lambda$SPsU4R4B3NYoSawQ7CCj_4LqbcE`(callback, flag)
        }
    }
}
