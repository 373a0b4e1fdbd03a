package ru.sybetec.vpn.ui.preview

/**
 * Used by ScreenSnapshots; unlike SizedPreview it carries a warning flag instead of a size.
 */
internal data class GeoPreview(
    val name: String,
    val fontScale: Float,
    val dark: Boolean,
    val warning: Boolean,
)
