/*
 * Returns a lookup from index to contentType(items[index]) for a lazy list's item types.
 */
package com.tallevo.app

private fun itemContentTypeAt(items: List<Any?>, contentType: (Any?) -> Any?): (Int) -> Any? =
    { index -> contentType(items[index]) }
