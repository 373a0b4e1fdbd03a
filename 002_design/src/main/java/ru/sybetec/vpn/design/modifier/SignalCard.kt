/*
 * Paints a card surface as a chain of modifiers: a drop shadow in light themes only, a clip to the
 * theme's card shape, layered gradient fills drawn behind the content, and finally a 1 dp border
 * whose color animates. Press state comes from the given interaction source and counts only when
 * interactive is true. A press is therefore seen only if that same source also reaches whatever
 * handles input.
 */
package ru.sybetec.vpn.design.modifier

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecMotion

@Composable
fun Modifier.signalCard(
    interactive: Boolean = false,
    vip: Boolean = false,
    selected: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
): Modifier {
    val c = Sybetec.colors
    val shape = Sybetec.shapes.card

    val pressed by interactionSource.collectIsPressedAsState()
    val lifted = interactive && pressed

    // The border color is picked in priority order: selected, then pressed, then vip, then the
    // plain hairline. A card that is both selected and vip therefore gets the teal border.
    val borderColor by animateColorAsState(
        targetValue = when {
            selected -> c.teal.mix(45)
            lifted -> c.teal.mix(38)
            vip -> c.vip.mix(28)
            else -> c.hairline
        },
        animationSpec = SybetecMotion.interaction(),
        label = "cardBorder",
    )

    // Dark themes skip the shadow entirely. Light themes raise its elevation from 6 to 10 dp when
    // the card is pressed or selected.
    return this
        .then(
            if (c.isDark) Modifier
            else Modifier.shadow(
                elevation = if (lifted || selected) 10.dp else 6.dp,
                shape = shape,
                ambientColor = c.fg.mix(24),
                spotColor = c.fg.mix(30),
            )
        )
        .clip(shape)
        .drawBehind {
            val radius = CornerRadius(20.dp.toPx(), 20.dp.toPx())

            // The base fill is a 165° gradient from surface2 to ink2 at high alpha. Each overlay
            // below paints over it in turn.
            drawRoundRect(
                brush = linearGradientAt(
                    angleDeg = 165f,
                    colors = listOf(c.surface2.mix(88), c.ink2.mix(92)),
                    size = size,
                ),
                cornerRadius = radius,
            )

            if (vip) {
                drawRoundRect(
                    brush = linearGradientAt(
                        angleDeg = 165f,
                        colors = listOf(c.vip.mix(12), Color.Transparent),
                        size = size,
                    ),
                    cornerRadius = radius,
                )
            }

            // This adds a teal glow centred at the bottom middle, reaching the card's width. When
            // the card is both selected and pressed, selected's alpha of 0.08 applies.
            // coerceAtLeast keeps the radius at least 1 px, even for a card of zero width.
            if (lifted || selected) {
                drawRoundRect(
                    brush = Brush.radialGradient(
                        colors = listOf(c.teal.mix(if (selected) 8 else 10), Color.Transparent),
                        center = Offset(size.width / 2f, size.height),
                        radius = size.width.coerceAtLeast(1f),
                    ),
                    cornerRadius = radius,
                )
            }
        }
        .border(width = 1.dp, color = borderColor, shape = shape)
}
