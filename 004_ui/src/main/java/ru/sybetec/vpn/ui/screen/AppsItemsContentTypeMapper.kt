/*
 * Maps an index to the content type of items[index]. An out-of-range index throws.
 */
package ru.sybetec.vpn.ui.screen

private class AppsItemsContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
