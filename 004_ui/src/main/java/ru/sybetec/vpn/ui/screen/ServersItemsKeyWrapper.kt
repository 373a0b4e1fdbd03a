/*
 * Turns an item-based key function into an index-based one over items.
 */
package ru.sybetec.vpn.ui.screen

private class ServersItemsKeyWrapper(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
