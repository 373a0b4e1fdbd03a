/*
 * Builds the app's text styles from three font families and maps them onto Material 3 Typography.
 * sybetecType fills a SybetecType, and toMaterial3 then reads those styles, reusing some as they
 * are and copying others with a new size. A Typography built this way therefore follows whatever
 * families were passed in. Call sybetecType first, then toMaterial3 on its result; neither
 * function keeps state between calls.
 */
package ru.sybetec.vpn.design.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every style except mono sets letterSpacing to 0.sp; mono leaves it unspecified, so it takes the
 * spacing of any style it is merged into. The display family feeds display, headline, title and
 * numeric; mono feeds only mono; the body family feeds the remaining eight. With no arguments,
 * display and body both use FontFamily.Default, so only mono looks different. Line heights run
 * about 1.1 to 1.5 times the size: display is 34.sp over 38.sp, body 16.sp over 24.sp. badge and
 * navigation hold identical values but stay separate fields, so either can change alone. Each call
 * builds new TextStyle objects.
 */
fun sybetecType(
    display: FontFamily = FontFamily.Default,
    body: FontFamily = FontFamily.Default,
    mono: FontFamily = FontFamily.Monospace,
): SybetecType = SybetecType(
    display = TextStyle(
        fontFamily = display,
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 38.sp,
        letterSpacing = 0.sp,
    ),
    headline = TextStyle(
        fontFamily = display,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 29.sp,
        letterSpacing = 0.sp,
    ),
    title = TextStyle(
        fontFamily = display,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.sp,
    ),
    body = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.sp,
    ),
    bodyStrong = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 21.sp,
        letterSpacing = 0.sp,
    ),
    label = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.sp,
    ),
    badge = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.sp,
    ),
    mono = TextStyle(
        fontFamily = mono,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    ),
    numeric = TextStyle(
        fontFamily = display,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.sp,
    ),
    navigation = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.sp,
    ),
    menuTitle = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        letterSpacing = 0.sp,
    ),
    menuSubtitle = TextStyle(
        fontFamily = body,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.sp,
    ),
)

/**
 * All fifteen Material slots are set, so no Material default survives. copy() changes only the
 * font size: headlineSmall keeps headline's 29.sp line height at 20.sp, and titleMedium keeps
 * title's 24.sp at 16.sp. mono, numeric and menuTitle have no slot and can only be reached through
 * SybetecType.
 */
fun SybetecType.toMaterial3(): Typography = Typography(
    displayLarge = display.copy(fontSize = 46.sp, lineHeight = 52.sp),
    displayMedium = display,
    displaySmall = headline,
    headlineLarge = display,
    headlineMedium = headline,
    headlineSmall = headline.copy(fontSize = 20.sp),
    titleLarge = title,
    titleMedium = title.copy(fontSize = 16.sp),
    titleSmall = label,
    bodyLarge = body,
    bodyMedium = bodySmall,
    bodySmall = menuSubtitle,
    labelLarge = label,
    labelMedium = navigation,
    labelSmall = badge,
)
