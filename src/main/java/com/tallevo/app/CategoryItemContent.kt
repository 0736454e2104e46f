/*
 * Draws the category row at index as a group row, marked selected when its name equals
 * selectedGroup.
 */
package com.tallevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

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
    // items[index] throws when index is outside items, and groups.first() below throws when groups
    // is empty.
    val item = items[index]
    // Only the row matching the first group gets the focus requester.
    ChannelGroupRow(
        item,
        rules,
        item == selectedGroup,
        if (item == groups.first()) categoryFocusRequester else null,
        onSelectGroup,
    )
}
