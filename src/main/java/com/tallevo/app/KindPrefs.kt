package com.tallevo.app

/**
 * Per-kind arrangement of a list's groups: which to hide, which to lock and which order to show them in.
 * With [lockAdult] on, groups whose title matches [ADULT] count as locked as well.
 */
data class KindPrefs(
        val hidden: Set<String> = emptySet(),
        val order: List<String> = emptyList(),
        val locked: Set<String> = emptySet(),
        val lockAdult: Boolean = true,
) {
    private val position = order.withIndex().associate { it.value to it.index }

    fun isHidden(group: String) = group in hidden
    fun isLocked(group: String) = group in locked || (lockAdult && ADULT.containsMatchIn(group))

    /** [groups] sorted by the user's saved order; groups with no saved position follow, by name ignoring case. */
    fun arrange(groups: List<String>): List<String> =
        groups.sortedWith(compareBy<String> { position[it] ?: Int.MAX_VALUE }.thenBy { it.lowercase() })

    companion object {
        val DEFAULT = KindPrefs()
    }
}
