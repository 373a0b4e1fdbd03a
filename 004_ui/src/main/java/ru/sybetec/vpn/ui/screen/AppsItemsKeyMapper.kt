/*
 * Maps an index to the key of items[index]. Out-of-range indexes throw.
 */
package ru.sybetec.vpn.ui.screen

private class AppsItemsKeyMapper(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
