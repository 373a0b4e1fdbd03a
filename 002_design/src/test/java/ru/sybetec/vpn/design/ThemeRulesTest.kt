/*
 * Checks the theme rules: how the palettes bridge to Material 3 colours, how alpha mixing works by
 * percent, how a linear gradient at an angle is placed, and how the type scale maps onto Material
 * slots.
 */
package ru.sybetec.vpn.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import ru.sybetec.vpn.design.modifier.linearGradientAt
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.SybetecDarkColors
import ru.sybetec.vpn.design.theme.SybetecLightColors
import ru.sybetec.vpn.design.theme.sybetecType
import ru.sybetec.vpn.design.theme.toMaterial3
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ThemeRulesTest {
    @Test
    fun palettesBridgeToMaterialByBrightness() {
        val dark = SybetecDarkColors.toMaterial3()
        val light = SybetecLightColors.toMaterial3()
        // Each palette carries its own brightness flag: one palette is dark and the other is
        // light.
        assertTrue(SybetecDarkColors.isDark && !SybetecLightColors.isDark)
        assertEquals(SybetecDarkColors.teal, dark.primary)
        assertEquals(SybetecLightColors.teal, light.primary)
        // In the dark palette, content drawn on the primary colour uses the ink colour.
        assertEquals(SybetecDarkColors.ink, dark.onPrimary)
        assertNotEquals(dark.background, light.background)
        // Text stays readable: the foreground differs from the background in each palette.
        assertNotEquals(SybetecDarkColors.fg, SybetecDarkColors.bg)
        assertNotEquals(SybetecLightColors.fg, SybetecLightColors.bg)
    }

    @Test
    fun mixSetsAlphaFromPercent() {
        val mixed = Color.Red.mix(55)
        // The tolerance allows for the limited precision of stored alpha, so 55 % only has to land
        // between 0.54 and 0.56.
        assertEquals(0.55f, mixed.alpha, 0.01f)
        // Only alpha changes; the red channel carries over unchanged.
        assertEquals(Color.Red.red, mixed.red)
        assertEquals(0f, Color.Red.mix(0).alpha)
    }

    @Test
    fun gradientAtAngleSpansTheBoxAlongItsLine() {
        // Expected ends: both lie on the midline y = 100 / 2 = 50 of the 200 × 100 box, running
        // from x = 0 to x = 200.
        val colors = listOf(Color.Red, Color.Blue)
        // 90° runs left to right across the whole width of a wide box.
        assertEquals(
            Brush.linearGradient(colors, Offset(0f, 50f), Offset(200f, 50f)),
            linearGradientAt(90f, colors, Size(200f, 100f)),
        )
    }

    @Test
    fun typographyFillsMaterialSlots() {
        val type = sybetecType()
        val material = type.toMaterial3()
        // The mapping does not follow the names: bodyMedium takes the small body style and
        // labelSmall takes the badge style.
        assertEquals(type.body, material.bodyLarge)
        assertEquals(type.bodySmall, material.bodyMedium)
        assertEquals(type.label, material.labelLarge)
        assertEquals(type.badge, material.labelSmall)
        assertEquals(type.headline.lineHeight, material.headlineSmall.lineHeight)
        // Only the headline's line height is compared with the headline style; the font size is
        // checked on its own against 20 sp.
        assertEquals(20f, material.headlineSmall.fontSize.value)
    }
}
