/*
 * Holds one schedule entry; isNow and isPast compare its millisecond bounds with the device clock,
 * so zero defaults never count as now.
 */
package com.tallevo.app

data class TvProgram(
    val title: String,
    val startsAt: String,
    val endsAt: String,
    val startMillis: Long = 0L,
    val endMillis: Long = 0L,
    val hasArchive: Boolean = false,
    val serverStart: String? = null,
) {
    fun isNow(): Boolean {
        val now = System.currentTimeMillis()
        return endMillis > now && startMillis <= now
    }
    
    fun isPast(): Boolean {
        val now = System.currentTimeMillis()
        // A zero end, the default, is never past.
        return endMillis > 0L && endMillis <= now
    }
}
