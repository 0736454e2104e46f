@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState

// Small callbacks and state helpers used by the settings screen.

private fun settingsNoOp() = Unit

private fun MutableState<String>.toText(): String = value

private fun MutableState<String>.update(value: String) {
    this.value = value
}

private fun MutableState<String>.call(block: (String) -> Unit) {
    block(value)
}

private fun MutableState<Boolean>.toBool(): Boolean = value

private fun MutableState<Boolean>.update(value: Boolean) {
    this.value = value
}

// The first click arms the action; a second click runs it.
private fun MutableState<Boolean>.clickPrimary(action: () -> Unit) {
    // Nothing here clears the flag, so once armed, every later click runs the action.
    if (value) {
        action()
    } else {
        value = true
    }
}

internal fun ((Int) -> Unit).call(index: Int) {
    this(index)
}

/**
 * The callback gets the negated value, which is the new state after the toggle.
 */
internal fun ((Boolean) -> Unit).call(currentValue: Boolean) {
    this(!currentValue)
}

private fun ((Boolean) -> Unit).update(currentValue: Boolean) {
    this(!currentValue)
}

// Cycles right -> left -> off -> right.
internal fun ((String) -> Unit).cycleAlignment(current: String) {
    this(
        when (current) {
            "right" -> "left"
            "left" -> "off"
            else -> "right"
        }
    )
}

internal fun toggleShowLogos(context: Context) {
    DisplayPrefs.showLogos.value = !DisplayPrefs.showLogos.value
    // This saves the value that was already flipped, so it must come after the toggle above.
    PlaylistCache.setShowLogos(context, DisplayPrefs.showLogos.value)
}
