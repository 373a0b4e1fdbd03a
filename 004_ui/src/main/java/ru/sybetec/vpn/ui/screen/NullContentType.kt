/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.sybetec.vpn.ui.screen

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
