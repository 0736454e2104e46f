/*
 * Sorts entries by integer key; non-numeric keys rank as 999.
 */
package com.tallevo.app

class SeasonKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key.toIntOrNull() ?: 999, b.key.toIntOrNull() ?: 999)
}
