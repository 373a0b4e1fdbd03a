package ru.sybetec.vpn.ui.preview

/**
 * Private, so only this file can use it; size holds two integers.
 */
private data class AppsPreview(
    val name: String,
    val size: Pair<Int, Int>,
    val font: Float,
    val dark: Boolean,
)
