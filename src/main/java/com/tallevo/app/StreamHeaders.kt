package com.tallevo.app

/** The active source's player headers. @Volatile so a write is visible to
 *  reads from other threads. */
object StreamHeaders {
    /**
     * Only the reference is volatile. Publish changes by assigning a new map.
     */
    @Volatile
    var current: Map<String, String> = emptyMap()
}
