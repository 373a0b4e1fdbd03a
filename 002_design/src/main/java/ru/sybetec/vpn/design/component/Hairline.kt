/*
 * Draws a full-width divider 1.dp high, tinted with the theme's teal passed through mix(55) and
 * painted as a horizontal gradient.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.Sybetec

/** A faint divider used as a "signal line" — fades out at both ends. */
@Composable
fun SignalHairline(modifier: Modifier = Modifier) {
    val colors = Sybetec.colors
    val lineSoft = colors.teal.mix(55)
    // The gradient runs transparent, tint, transparent, so only the middle of the line carries
    // color and both ends fade to nothing.
    Box(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Brush.horizontalGradient(listOf(Color.Transparent, lineSoft, Color.Transparent)))
    )
}
