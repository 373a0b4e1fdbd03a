package ru.sybetec.vpn.ui.preview

/**
 * File-private; unlike AppsPreview it carries a warning flag instead of a size.
 */
private data class GeoPreview(
    val name: String,
    val font: Float,
    val dark: Boolean,
    val warning: Boolean,
)
