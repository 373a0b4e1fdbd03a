/*
 * Holds thirteen text styles named by role rather than by Material 3 slot.
 */
package ru.sybetec.vpn.design.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle

/**
 * Immutable promises Compose these fields never change after construction, so it can skip
 * recomposition for equal values.
 */
@Immutable
data class SybetecType(
    val display: TextStyle,
    val headline: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val bodySmall: TextStyle,
    val label: TextStyle,
    val badge: TextStyle,
    val mono: TextStyle,
    val numeric: TextStyle,
    val navigation: TextStyle,
    val menuTitle: TextStyle,
    val menuSubtitle: TextStyle,
)
