/*
 * Lets a remote or keyboard close the expiry notice: the Compose key event is unwrapped to the
 * platform event, and a confirm or back key clears the shared notice state.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class ExpiryNoticeKeyHandler(private val expiryNotice: MutableState<NoticeData?>) : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return onKey(keyEvent.nativeKeyEvent)
    }

    // Dismisses the notice on confirm or back key press; all key events are consumed
    private fun onKey(event: android.view.KeyEvent): Boolean {
        // Only key-down triggers the clear, so a single press clears once instead of on both down
        // and up.
        if (KeyEvent(event).type == KeyEventType.KeyDown && (Key(event.keyCode) == Key.DirectionCenter || Key(event.keyCode) == Key.Enter || Key(event.keyCode) == Key.NumPadEnter || Key(event.keyCode) == Key.Back || Key(event.keyCode) == Key.Escape)) {
            setNotice(expiryNotice, null)
        }
        return true
    }
}
