/*
 * Maps a list index to its item's key through a lambda.
 */
package ru.sybetec.vpn.ui.screen

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
