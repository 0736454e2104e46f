/*
 * Maps a list index to the key of the playlist there.
 */
package com.tallevo.app

class HomeScreenItemKey(
    internal val key: (TvPlaylist) -> Any,
    internal val items: List<TvPlaylist>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
