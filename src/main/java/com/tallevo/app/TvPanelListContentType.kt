/*
 * Returns null as every row's content type; the index must still be within items.
 */
package com.tallevo.app

class TvPanelListContentType(private val items: List<PanelItem>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // No content type; the item is only looked up.
    items[index]
    return null
  }
}
