/*
 * Maps a grid index to the key of the item there.
 */
package com.tallevo.app

class LiveChannelItemKey<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
