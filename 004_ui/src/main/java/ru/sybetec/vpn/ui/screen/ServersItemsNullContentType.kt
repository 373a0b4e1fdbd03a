/*
 * Content-type function that returns null for any item it receives.
 */
package ru.sybetec.vpn.ui.screen

private object ServersItemsNullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
