/*
 * Immutable value that pairs a named startup viewport with its theme flag, width and scale.
 */
package ru.sybetec.vpn.desktop

internal data class StartupViewport(
    val name: String,
    val dark: Boolean,
    val width: Int,
    val scale: Float,
)
