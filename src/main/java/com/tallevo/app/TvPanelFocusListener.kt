/*
 * Passes each focus change to setPanelFocused, together with the row's shared state and the new
 * isFocused value.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TvPanelFocusListener(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
  override fun invoke(state: FocusState) {
    setPanelFocused(focused, state.isFocused)
  }
}

private fun setPanelFocused(focused: MutableState<Boolean>, value: Boolean) {
  focused.value = value
}
