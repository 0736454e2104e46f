package com.tallevo.app

class CategoryRules(
    val prefs: KindPrefs,
    val unlocked: Boolean,
    val lockedGroups: List<String>,
    val onRequestUnlock: (String) -> Unit,
) {
    /**
     * Locked groups are added even if absent from the input; a duplicate keeps its first position
     * before arranging.
     */
    fun groupsFor(groups: List<String>): List<String> =
        prefs.arrange((groups + lockedGroups).distinct())

    /**
     * Unlocking lifts every lock at once.
     */
    fun isLockedNow(group: String): Boolean = !unlocked && group in lockedGroups

    /** A locked group asks for the PIN through [onRequestUnlock]; any other group is selected at once. */
    fun requestCategory(group: String, onSelectGroup: (String) -> Unit) {
        if (isLockedNow(group)) onRequestUnlock(group) else onSelectGroup(group)
    }
}
