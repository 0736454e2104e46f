/*
 * Draws one playlist row in a lazy list by taking the playlist at the given index and showing a
 * full-width button that opens it. The subtitle names the playlist type and adds the provider's
 * expiry text.
 */
package com.tallevo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class HomePlaylistItem(
    internal val items: List<TvPlaylist>,
    internal val providerExpiry: Map<String, Long?>,
    internal val onOpen: (TvPlaylist) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val pl = items[index]
        FocusButton(
            text = pl.name,
            onClick = { onOpen(pl) },
            modifier = Modifier.fillMaxWidth(),
            subtitle = buildString {
                // Any kind other than "m3u" is labelled as Xtream Codes.
                append(
                    if (pl.kind == "m3u") "M3U / M3U8  ·  TV uživo" else "XTREAM CODES  ·  TV uživo i filmovi"
                )
                val expiryText = listExpiryText(providerExpiry[pl.id])
                // The separator and expiry text are added only when the text is non-blank.
                if (expiryText.isNotBlank()) append("  ·  ").append(expiryText)
            },
            compact = false
        )
    }
}
