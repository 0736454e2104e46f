/*
 * Maps a numeric index to the content type of the list item at that position.
 */
package com.tallevo.app

private class ContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = contentType(items[(index as Number).toInt()])
}
