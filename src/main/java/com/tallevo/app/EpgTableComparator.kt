/*
 * Orders programs by start time, earliest first.
 */
package com.tallevo.app

class EpgTableComparator : Comparator<TvProgram> {
    override fun compare(a: TvProgram, b: TvProgram): Int =
        compareValues(a.startMillis, b.startMillis)
}
