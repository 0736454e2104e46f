/*
 * Turns an index-and-item key function into the index-only key lambda a lazy list expects.
 */
package com.tallevo.app

class TvPanelListItemKey(
  private val key: (Int, PanelItem) -> Any?,
  private val items: List<PanelItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key.invoke(index, items[index])
  }
}
