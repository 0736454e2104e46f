package com.tallevo.app

/**
 * Lets a per-item key function answer index lookups; index must lie within items.
 */
private fun itemKeyAt(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? = { index -> key(items[index]) }
