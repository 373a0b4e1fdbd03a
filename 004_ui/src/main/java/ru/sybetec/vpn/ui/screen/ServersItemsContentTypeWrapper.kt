/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package ru.sybetec.vpn.ui.screen

private class ServersItemsContentTypeWrapper(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
