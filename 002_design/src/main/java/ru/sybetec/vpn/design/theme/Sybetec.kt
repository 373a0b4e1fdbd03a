/*
 * Hands out the current theme colors, shapes and type from one object; each getter reads the
 * matching `.current` value, so callers must be inside composition.
 */
package ru.sybetec.vpn.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object Sybetec {
    val colors: SybetecColors
        @Composable @ReadOnlyComposable get() = LocalSybetecColors.current

    val shapes: SybetecShapes
        @Composable @ReadOnlyComposable get() = LocalSybetecShapes.current

    val type: SybetecType
        @Composable @ReadOnlyComposable get() = LocalSybetecType.current
}
