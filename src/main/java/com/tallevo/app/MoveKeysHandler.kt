/*
 * Handles keys for reordering one channel. A toggle key enters or leaves move mode by writing the
 * shared movingUrl, and while moving, the arrow keys shift the channel within favorites.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MoveKeysHandler(
    internal val moving: Boolean,
    internal val channel: TvChannel,
    internal val favorites: FavoritesState?,
    internal val movingUrl: MutableState<String?>
) : Function1<KeyEvent, Boolean> {
    override fun invoke(k: KeyEvent): Boolean {
        val e = k.nativeKeyEvent
        // Events other than key-down are consumed only while moving, so key-ups do not leak out
        // during a move.
        if (k.type != KeyEventType.KeyDown) return moving
        return when {
            // The blue key and key code 134 toggle move mode for this channel
            e.keyCode in BLUE_KEYS || e.keyCode == 134 -> {
                movingUrl.value = if (moving) null else channel.url
                true
            }
            // Outside move mode, every other key passes through unhandled.
            !moving -> false
            k.key == Key.DirectionUp -> {
                // Up moves the channel one place earlier and Down one place later; both do nothing
                // when favorites is null.
                favorites?.move(channel, -1)
                true
            }
            k.key == Key.DirectionDown -> {
                favorites?.move(channel, 1)
                true
            }
            // Center, Enter or Back leave move mode; any other key is swallowed while moving.
            k.key == Key.DirectionCenter || k.key == Key.Enter || k.key == Key.Back -> {
                movingUrl.value = null
                true
            }
            else -> true
        }
    }
}
