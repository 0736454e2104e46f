/*
 * Runs the panel item's action on click; a null action does nothing.
 */
package com.tallevo.app

internal class TvPanelItemAction(private val item: PanelItem) : () -> Unit {
  override fun invoke() {
    item.action?.invoke()
  }
}
