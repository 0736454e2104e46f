package com.tallevo.app

/**
 * Gives null for every item, so lazy lists key items by position.
 */
private val NullItemKey: (Any) -> Any? = { null }
