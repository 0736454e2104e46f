/*
 * Wraps twenty-three captured values (flags, strings, callbacks, actions, a PendingAppUpdate and
 * four Ints) as a function of a Composer and an Int that forwards to one MainActivityKt method.
 */
package com.tallevo.app

import androidx.compose.runtime.Composer

/* synthetic */ class MainActivityKtExternalSyntheticLambda45(
    @JvmField val number: Int,
    @JvmField val callback: Function1<*, *>,
    @JvmField val update: PendingAppUpdate,
    @JvmField val text: String,
    @JvmField val action: Function0<*>,
    @JvmField val flag: Boolean,
    @JvmField val callback2: Function1<*, *>,
    @JvmField val flag2: Boolean,
    @JvmField val callback3: Function1<*, *>,
    @JvmField val text2: String,
    @JvmField val text3: String,
    @JvmField val callback4: Function1<*, *>,
    @JvmField val text4: String,
    @JvmField val text5: String,
    @JvmField val callback5: Function1<*, *>,
    @JvmField val text6: String,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val action4: Function0<*>,
    @JvmField val action5: Function0<*>,
    @JvmField val number2: Int,
    @JvmField val number3: Int,
    @JvmField val number4: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The target receives all twenty-three fields in declaration order, number3 and number4
     * included through the local copies, then composer and intValue; reordering the fields or the
     * call shifts every later argument, and because several share a type, such as the Strings, a
     * swap can still compile.
     */
    override fun invoke(arg: Any?, arg2: Any?): Any? {
        val composer = arg as Composer
        val intValue = arg2 as Int
        val lastButOne = this.number3
        val last = this.number4
        return MainActivityKt.`$r8$lambda$P_62ul09D2N1hFDUjK0aSecSelU`(this.number, this.callback, this.update, this.text, this.action, this.flag, this.callback2, this.flag2, this.callback3, this.text2, this.text3, this.callback4, this.text4, this.text5, this.callback5, this.text6, this.action2, this.action3, this.action4, this.action5, this.number2, lastButOne, last, composer, intValue)
    }
}
