package com.tallevo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
private fun LazyItemScope.CategoryItemContent(
    index: Int,
    items: List<String>,
    rules: CategoryRules?,
    selectedGroup: String?,
    groups: List<String>,
    categoryFocusRequester: FocusRequester,
    onSelectGroup: (String) -> Unit,
) {
    val item = items[index]
    // A null rules object means no category is ever locked.
    val locked = rules?.isLockedNow(item) == true
    // Locked rows hand onSelectGroup to requestCategory instead of selecting directly. Only the
    // row matching the first group gets the focus requester.
    FocusButton(
        text = if (locked) "🔒 $item" else item,
        onClick = if (locked) {
            { rules?.requestCategory(item, onSelectGroup) }
        } else {
            { onSelectGroup(item) }
        },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (item == groups.first()) Modifier.focusRequester(categoryFocusRequester) else Modifier),
        trailing = if (item == selectedGroup) "Izabrano" else null,
    )
}
