/*
 * An immutable named record of an integer width and height plus a float scale.
 */
package ru.sybetec.vpn.desktop

internal data class RoutingViewport(
    val name: String,
    val width: Int,
    val height: Int,
    val scale: Float,
)
