/*
 * Zero-argument callback passing the group to the unlock request or to selection.
 */
package com.tallevo.app

private class CategoryGroupAction(
    private val locked: Boolean,
    private val rules: CategoryRules?,
    private val group: String,
    private val onSelectGroup: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        (if (locked) rules?.onRequestUnlock else onSelectGroup)?.invoke(group)
    }
}
