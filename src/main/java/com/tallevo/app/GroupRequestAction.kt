/*
 * Routes a group request: locked groups go to the unlock callback, others go straight to
 * onGroupChange.
 */
package com.tallevo.app

internal class GroupRequestAction(
    internal val locked: Boolean,
    internal val rules: CategoryRules?,
    internal val group: String,
    internal val onGroupChange: (String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (locked) {
            // Nothing happens when rules or its unlock callback is null.
            rules?.onRequestUnlock?.invoke(group)
        } else {
            onGroupChange(group)
        }
    }
}
