/*
 * Draws one row of a panel's lazy list. A header item becomes a small bold uppercase caption. Any
 * other item becomes a single-line label that can be focused and clicked. The row keeps its own
 * focus flag, which TvPanelFocusListener writes and which is read back to paint the raised
 * background and lime border. Clicks run the item's action through TvPanelItemAction.
 */
package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * start is the index of the row that receives firstFocus, so a caller can move focus to that row.
 */
class TvPanelListItemContent(
  private val items: List<PanelItem>,
  private val start: Int,
  private val firstFocus: FocusRequester,
) {
  @Composable
  operator fun invoke(
    receiver: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    // Headers return early, so they never get a focus requester, focus state or click handler.
    if (item.header) {
      Text(item.label.uppercase(), modifier = Modifier.padding(top = 10.dp, bottom = 2.dp), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
      return
    }
    // The flag is remembered so the highlight survives recomposition. The listener is remembered
    // as well, so it always writes this same state.
    val focused = remember { mutableStateOf(false) }
    // A checked item gets a ✓ prefix and an unchecked one gets spaces. An item with a null action
    // is drawn muted but is still clickable.
    Text(
      text = (if (item.checked) "✓  " else "    ") + item.label,
      color = if (item.action == null) Muted else Paper,
      fontSize = 17.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      modifier = Modifier
        .fillMaxWidth()
        .then(if (index == start) Modifier.focusRequester(firstFocus) else Modifier)
        .onFocusChanged(remember { TvPanelFocusListener(focused) })
        .background(if (focused.isPanelFocused()) PanelRaised else Color.Transparent, RoundedCornerShape(4.dp))
        .border(if (focused.isPanelFocused()) 2.dp else 0.dp, if (focused.isPanelFocused()) Lime else Color.Transparent, RoundedCornerShape(4.dp))
        .clickable(onClick = remember(item) { TvPanelItemAction(item) })
        .padding(horizontal = 12.dp, vertical = 10.dp),
    )
  }
}

private fun MutableState<Boolean>.isPanelFocused(): Boolean = value
