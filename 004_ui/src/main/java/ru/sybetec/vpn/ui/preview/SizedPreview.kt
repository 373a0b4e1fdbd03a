package ru.sybetec.vpn.ui.preview

/**
 * Used by ScreenSnapshots; size holds two integers.
 */
internal data class SizedPreview(
    val name: String,
    val size: Pair<Int, Int>,
    val fontScale: Float,
    val dark: Boolean,
)
