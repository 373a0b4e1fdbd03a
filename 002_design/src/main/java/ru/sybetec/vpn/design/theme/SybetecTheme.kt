package ru.sybetec.vpn.design.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * No default palette: reading colors outside SybetecTheme throws at once, whereas shapes and type
 * below fall back to defaults.
 */
val LocalSybetecColors = staticCompositionLocalOf<SybetecColors> {
    error("SybetecColors requested outside SybetecTheme")
}

val LocalSybetecShapes = staticCompositionLocalOf { SybetecShapes() }

val LocalSybetecType = staticCompositionLocalOf { sybetecType() }

/**
 * Root theme for the Sybetec VPN app. Dark by default.
 *
 * Provides [SybetecColors], [SybetecShapes] and [SybetecType] through `CompositionLocal`s
 * and bridges them to Material3 for system components. No dynamic color.
 */
@Composable
fun SybetecTheme(
    darkTheme: Boolean = true,
    type: SybetecType = sybetecType(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to true, so light colors apply only when a caller passes false.
    val colors = if (darkTheme) SybetecDarkColors else SybetecLightColors
    CompositionLocalProvider(
        LocalSybetecColors provides colors,
        LocalSybetecShapes provides SybetecShapes(),
        LocalSybetecType provides type,
    ) {
        // extraSmall and small share the 12 dp chip corner; pill has no Material3 slot.
        MaterialTheme(
            colorScheme = colors.toMaterial3(),
            shapes = Shapes(
                extraSmall = SybetecShapes().chip,
                small = SybetecShapes().chip,
                medium = SybetecShapes().input,
                large = SybetecShapes().card,
                extraLarge = SybetecShapes().frame,
            ),
            typography = type.toMaterial3(),
            content = content,
        )
    }
}

/**
 * Bridge to M3 so system components use the brand colors: accent = [SybetecColors.teal],
 * outline = hairline. Roles not set here keep the Material defaults.
 */
fun SybetecColors.toMaterial3(): ColorScheme {
    // Starting from the scheme that matches isDark keeps roles not overridden below at Material
    // defaults of the same brightness.
    val base: ColorScheme = if (isDark) darkColorScheme() else lightColorScheme()
    // A transparent surfaceTint stops Material3 from tinting elevated surfaces, so they keep the
    // exact surface colors.
    return base.copy(
        primary = teal,
        onPrimary = ink,
        primaryContainer = teal.copy(alpha = 0.16f),
        onPrimaryContainer = mint,
        secondary = mint,
        onSecondary = ink,
        tertiary = vip,
        onTertiary = ink,
        background = ink,
        onBackground = fg,
        surface = surface,
        onSurface = fg,
        surfaceVariant = surface2,
        onSurfaceVariant = fgDim,
        surfaceTint = Color.Transparent,
        surfaceContainerHigh = surface2,
        surfaceContainerLow = surface2,
        surfaceContainerLowest = ink2,
        surfaceContainerHighest = surface2,
        outline = hairline,
        outlineVariant = hairline,
        scrim = scrim,
        error = danger,
        onError = ink,
        errorContainer = danger.copy(alpha = 0.12f),
        onErrorContainer = danger,
        surfaceDim = ink,
    )
}
