/*
 * Holds the app palette as an immutable data class plus one dark and one light instance, which
 * screens read through `Sybetec.colors`. `bg` is not stored but always returns `ink`, so changing
 * `ink` moves the screen background too.
 */
package ru.sybetec.vpn.design.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Sybetec brand palette, with one instance for dark mode and one for light mode.
 */
@Immutable
data class SybetecColors(
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val surface: Color,
    val surface2: Color,
    val hairline: Color,
    val fg: Color,
    val fgDim: Color,
    val fgMuted: Color,
    val fgFaint: Color,
    val teal: Color,
    val mint: Color,
    val deep: Color,
    val vip: Color,
    val vipDeep: Color,
    val danger: Color,
    val warn: Color,
    val ok: Color,
    val tint: Color,
    val scrim: Color,
    val isDark: Boolean,
) {
    /** Screen background: the darkest step, [ink]. */
    val bg: Color get() = ink
}

/**
 * In the dark palette the layers brighten in order: ink (05080A), ink2, ink3, surface, surface2,
 * then hairline (1D2D34). So `bg`, being ink, is the darkest layer and each surface sits lighter
 * above it.
 */
val SybetecDarkColors = SybetecColors(
    ink = Color(0xFF05080A),
    ink2 = Color(0xFF080D10),
    ink3 = Color(0xFF0C1317),
    surface = Color(0xFF101A1F),
    surface2 = Color(0xFF16232A),
    hairline = Color(0xFF1D2D34),
    fg = Color(0xFFE9F4F2),
    fgDim = Color(0xFFA9BFBB),
    fgMuted = Color(0xFF7B938F),
    fgFaint = Color(0xFF5C716E),
    teal = Color(0xFF2DD4BF),
    mint = Color(0xFF5EEAD4),
    deep = Color(0xFF0F766E),
    vip = Color(0xFFDCC09A),
    vipDeep = Color(0xFFA8814F),
    danger = Color(0xFFFB7185),
    warn = Color(0xFFFBBF24),
    ok = Color(0xFF34D399),
    tint = Color(0xFFFFFFFF),
    scrim = Color(0xFF04070A),
    isDark = true,
)

/**
 * In the light palette ink (EAF1F2) is the darkest background layer, ink2 and ink3 are lighter,
 * and surface and surface2 are both pure white, so they do not differ. Accents move darker: teal
 * here equals the dark palette's deep (0F766E). Tint equals fg instead of white.
 */
val SybetecLightColors = SybetecColors(
    ink = Color(0xFFEAF1F2),
    ink2 = Color(0xFFF2F7F8),
    ink3 = Color(0xFFF8FBFB),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFFFFFFF),
    hairline = Color(0xFFD5E2E3),
    fg = Color(0xFF08171A),
    fgDim = Color(0xFF405A5E),
    fgMuted = Color(0xFF5E7679),
    fgFaint = Color(0xFF7A8E90),
    teal = Color(0xFF0F766E),
    mint = Color(0xFF115E59),
    deep = Color(0xFF0B4F4A),
    vip = Color(0xFF8A6A3C),
    vipDeep = Color(0xFF6B5028),
    danger = Color(0xFFBE123C),
    warn = Color(0xFFA16207),
    ok = Color(0xFF047857),
    tint = Color(0xFF08171A),
    scrim = Color(0xFF0B1A1D),
    isDark = false,
)
