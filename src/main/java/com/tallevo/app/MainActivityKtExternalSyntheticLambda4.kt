/*
 * Wraps sixteen captured values as a function of a Composer and an Int, and forwards them,
 * followed by those two arguments, to a single MainActivityKt method.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer

/* synthetic */ class MainActivityKtExternalSyntheticLambda4(
    @JvmField val list: List<*>,
    @JvmField val flag: Boolean,
    @JvmField val text: String,
    @JvmField val number: Int,
    @JvmField val update: PendingAppUpdate,
    @JvmField val text2: String,
    @JvmField val action: Function0<*>,
    @JvmField val callback: Function1<*, *>,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val action4: Function0<*>,
    @JvmField val map: Map<*, *>,
    @JvmField val action5: Function0<*>,
    @JvmField val number2: Int,
    @JvmField val number3: Int,
    @JvmField val number4: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both casts throw if the caller passes anything other than a Composer and an Int; the
     * captured values are passed in field declaration order, with composer and intValue appended
     * last.
     */
    override fun invoke(arg: Any?, arg2: Any?): Any? {
        val composer = arg as Composer
        val intValue = arg2 as Int
        val lastButOne = this.number3
        val last = this.number4
        return MainActivityKt.`$r8$lambda$m87X7gEYCNx_lQnffwIy5z_Cg8U`(this.list, this.flag, this.text, this.number, this.update, this.text2, this.action, this.callback, this.action2, this.action3, this.action4, this.map, this.action5, this.number2, lastButOne, last, composer, intValue)
    }
}
