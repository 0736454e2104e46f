/*
 * A function that ignores its argument and always returns null.
 */
package com.tallevo.app

object LiveChannelItemKeyNull : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
