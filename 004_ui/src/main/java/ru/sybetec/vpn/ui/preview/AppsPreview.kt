package ru.sybetec.vpn.ui.preview

/**
 * Used by ScreenSnapshots; size holds two integers.
 */
internal data class AppsPreview(
    val name: String,
    val size: Pair<Int, Int>,
    val font: Float,
    val dark: Boolean,
)
