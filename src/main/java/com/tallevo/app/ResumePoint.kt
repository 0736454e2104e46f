package com.tallevo.app

/** Where a partially watched item stopped. */
data class ResumePoint(
    val positionMs: Long,
    val durationMs: Long,
    val atMillis: Long,
    val seriesId: String?
) {
    /**
     * For example, 30000 of 60000 ms gives 0.5. A duration of zero or less gives 0, and the result
     * is clamped to 0..1.
     */
    val fraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
