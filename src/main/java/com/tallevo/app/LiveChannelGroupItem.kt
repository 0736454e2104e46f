package com.tallevo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Dugme kategorije u listi grupa; zaključane kategorije dobijaju 🔒 ispred naziva. */
@Composable
internal fun LazyItemScope.LiveChannelGroupItem(
    items: List<String>,
    index: Int,
    rules: CategoryRules?,
    selectedGroup: String,
    refreshing: Boolean,
    onGroupChange: (String) -> Unit,
) {
    val group = items[index]
    val locked = rules != null && rules.isLockedNow(group)
    val label = if (locked) "🔒 $group" else group
    val badge = if (group == selectedGroup) "Izabrano" else null
    // A locked group asks for the PIN instead of opening.
    val onClick = remember(locked, rules, group, onGroupChange) {
        GroupRequestAction(locked, rules, group, onGroupChange)
    }
    // While a refresh runs, every group button is disabled.
    FocusButton(
        label,
        onClick,
        Modifier.fillMaxWidth(1f),
        enabled = !refreshing,
        trailing = badge,
    )
}
