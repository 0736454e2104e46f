/*
 * Maps a list index to the content type of the playlist there.
 */
package com.tallevo.app

class HomeScreenItemContentType(
    internal val contentType: (TvPlaylist) -> Any?,
    internal val items: List<TvPlaylist>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
