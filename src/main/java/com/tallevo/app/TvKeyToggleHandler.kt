/*
 * Key handler that calls onToggleControls and consumes the event when a key in BLUE_KEYS is
 * pressed while controls are visible.
 */
package com.tallevo.app

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class TvKeyToggleHandler(
    private val controlsVisible: Boolean,
    private val onToggleControls: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKey = keyEvent.nativeKeyEvent
        // Only key-down counts, so the matching key-up passes through unconsumed.
        if (keyEvent.type == KeyEventType.KeyDown && controlsVisible && nativeKey.keyCode in BLUE_KEYS) {
            onToggleControls()
            return true
        }
        return false
    }
}
