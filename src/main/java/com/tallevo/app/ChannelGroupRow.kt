package com.tallevo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * A category button. A locked category wears 🔒 and hands [onGroup] to [CategoryRules.requestCategory],
 * which asks for the PIN; null rules mean no category is ever locked.
 */
@Composable
fun ChannelGroupRow(
    group: String,
    rules: CategoryRules?,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onGroup: (String) -> Unit,
) {
    val locked = rules?.isLockedNow(group) == true
    FocusButton(
        text = if (locked) "🔒 $group" else group,
        onClick = { if (rules != null) rules.requestCategory(group, onGroup) else onGroup(group) },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        trailing = if (selected) "Izabrano" else null,
    )
}
