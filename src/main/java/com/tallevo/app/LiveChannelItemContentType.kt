/*
 * Maps a grid index to the content type of the item there.
 */
package com.tallevo.app

class LiveChannelItemContentType<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
