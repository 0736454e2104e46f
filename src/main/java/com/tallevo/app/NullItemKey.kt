/*
 * Key function that returns null for every item it is given.
 */
package com.tallevo.app

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
