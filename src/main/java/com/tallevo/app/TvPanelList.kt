package com.tallevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The player's side panel (tracks, programme, diagnostics): a title, a hint and a list of rows.
 * Focus goes to the row at start once the rows are there; Back closes the panel. The programme
 * panel opens empty while its list loads.
 */
@Composable
internal fun TvPanelList(
    title: String,
    hint: String,
    items: List<PanelItem>,
    start: Int,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    programme: Boolean = false,
) {
    val firstFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val itemContent = remember(items, start) { TvPanelListItemContent(items, start, firstFocus) }
    LaunchedEffect(items, start) {
        if (items.isEmpty()) return@LaunchedEffect
        listState.scrollToItem(start.coerceIn(0, items.lastIndex))
        // The row holding firstFocus is composed by the layout after the scroll, so focus is
        // tried again on the next frames until it is attached.
        repeat(5) {
            if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            withFrameNanos { }
        }
    }
    Column(
        modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth(0.9f)
            .background(Panel.copy(alpha = .97f), RoundedCornerShape(6.dp))
            .padding(20.dp)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
                    onClose()
                    true
                } else false
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Paper, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (hint.isNotBlank()) Text(hint, color = Muted, fontSize = 14.sp)
        if (items.isEmpty() && programme) Text("Učitavanje programa…", color = Muted, fontSize = 15.sp)
        LazyColumn(Modifier.weight(1f, fill = false), state = listState) {
            items(items.size, contentType = TvPanelListContentType(items)) { index -> itemContent(this, index) }
        }
    }
}
