/*
 * Provides a modifier that paints a radial glow behind whatever content it is applied to.
 */
package ru.sybetec.vpn.design.modifier

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import ru.sybetec.vpn.design.theme.Sybetec

/** The brand backdrop: a faint teal glow from the top centre, fading out downwards. */
@Composable
fun Modifier.signatureBackground(): Modifier {
    // The palette is read during composition and captured, so the draw lambda needs no composition
    // context of its own.
    val c = Sybetec.colors
    return drawBehind {
        // The glow starts at 12 % teal at the top centre and fades to transparent at the radius,
        // which is the larger side of the box. For example, a 400 × 800 box puts the centre at
        // (200, 0) with a radius of 800. The floor of 1 keeps the radius positive for a box of
        // zero size.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(c.teal.mix(12), Color.Transparent),
                center = Offset(size.width / 2f, 0f),
                radius = size.maxDimension.coerceAtLeast(1f),
            ),
        )
    }
}
