/*
 * A key function that returns null for any item it is given.
 */
package ru.sybetec.vpn.ui.screen

private object AppsItemsNullKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
