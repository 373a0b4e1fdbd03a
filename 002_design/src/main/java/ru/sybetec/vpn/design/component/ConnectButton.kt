/*
 * Draws and animates a circular power button whose colours and motion follow a ConnectVisual
 * state. One accent colour is chosen per state and cross-faded on change, and it tints the ripple,
 * every ring, the disc border and the icon. A single infinite transition drives two values: a
 * 0-to-1 pulse for the expanding rings and a 0.97-to-1.03 breathe used as scale. The Box handles
 * clicks, press feedback and optional semantics, while the Canvas draws the rings, glow and disc
 * with the icon on top.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecMotion

/**
 * The hero control: a circular power button with a state-coloured halo.
 *
 * Disconnected = neutral; Connecting = a warm two-ring pulse; Connected = a
 * steady luminous ring with a faint breathing glow; Failed = a red tint.
 */
@Composable
public fun ConnectButton(
    state: ConnectVisual,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 196.dp,
    contentDescription: String? = null,
) {
    val c = Sybetec.colors
    // Animating the colour means a state change fades from the old hue to the new one rather than
    // snapping.
    val accent: Color by animateColorAsState(
        targetValue = when (state) {
            ConnectVisual.Disconnected -> c.fgMuted
            ConnectVisual.Connecting -> c.warn
            ConnectVisual.Connected -> c.teal
            ConnectVisual.Failed -> c.danger
        },
        animationSpec = SybetecMotion.interaction(),
        label = "connectAccent",
    )

    // The transition keeps running in every state, but its values are only drawn or applied in
    // some of them: pulse only matters while active, breathe only while Connected.
    val t = rememberInfiniteTransition(label = "connectPulse")
    // Restart mode makes the pulse jump from 1 back to 0, so each ring grows outward and then
    // reappears small; Connecting uses the faster 1400 ms cycle.
    val pulse: Float by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(
                durationMillis = if (state == ConnectVisual.Connecting) 1400 else 3200,
                easing = SybetecMotion.easing,
            ),
            RepeatMode.Restart,
        ),
        label = "pulse",
    )
    val breathe: Float by t.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            tween(2600, easing = SybetecMotion.easing),
            RepeatMode.Reverse,
        ),
        label = "breathe",
    )

    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Press feedback takes priority, so a pressed Connected button shrinks to 0.97 instead of
    // breathing.
    val scale = when {
        pressed -> 0.97f
        state == ConnectVisual.Connected -> breathe
        else -> 1f
    }
    // Connected also counts as active, so it shows one slow ring on the 3200 ms cycle, while
    // Connecting shows two.
    val active = state == ConnectVisual.Connecting || state == ConnectVisual.Connected

    Box(
        modifier = modifier
            .size(size)
            .scale(scale)
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = false, color = accent),
                onClick = onClick,
            ).then(
                if (contentDescription != null) {
                    // The icon below passes a null description, so this modifier is the only
                    // source of a spoken label.
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            // Using minDimension keeps every circle inside the canvas even if it is not square; at
            // the default 196.dp, r is 98.dp.
            val r = this.size.minDimension / 2f
            val center = Offset(this.size.width / 2f, this.size.height / 2f)

            val rings = if (state == ConnectVisual.Connecting) {
                // The second ring is offset by half a cycle and wraps with % 1: at pulse 0.7 the
                // rings sit at 0.7 and 0.2.
                listOf(pulse, (pulse + 0.5f) % 1f)
            } else {
                listOf(pulse)
            }

            // Expanding rings only while active.
            if (active) {
                // Each ring grows from the disc edge (0.62r) to the full radius; at p = 0.7 its
                // radius is 0.886r and its mix argument is (0.3 × 22) → 6, falling to 0 as p
                // reaches 1.
                rings.forEach { p ->
                    drawCircle(
                        color = accent.mix(((1f - p) * 22).toInt().coerceAtLeast(0)),
                        radius = r * (0.62f + p * 0.38f),
                        center = center,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }

            // Outer glow.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accent.mix(if (active) 20 else 8), Color.Transparent),
                    center = center,
                    radius = r,
                ),
                radius = r,
                center = center,
            )

            // Halo ring just inside the circle edge.
            drawCircle(
                color = accent.mix(18),
                radius = r * 0.86f,
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )

            // Inner power disc.
            val discR = r * 0.62f
            // The gradient runs diagonally across the disc's bounding square, from top-left to
            // bottom-right.
            drawCircle(
                brush = Brush.linearGradient(
                    colors = listOf(c.surface2.mix(96), c.ink2),
                    start = Offset(center.x - discR, center.y - discR),
                    end = Offset(center.x + discR, center.y + discR),
                ),
                radius = discR,
                center = center,
            )
            // The disc border uses a stronger mix argument when Connected (55) than in other
            // states (30).
            drawCircle(
                color = accent.mix(if (state == ConnectVisual.Connected) 55 else 30),
                radius = discR,
                center = center,
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }

        // The icon is declared after the Canvas, so it draws on top, centred by the Box, at 28% of
        // the button size.
        Icon(
            imageVector = SybetecIcons.power,
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(size * 0.28f),
        )
    }
}
