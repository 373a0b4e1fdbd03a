/*
 * Draws a thin rounded track with a teal fill whose width is the used share after clamping it to
 * the track.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.theme.Sybetec

/** Used-traffic bar: the teal part is the used share; null shows an empty track. */
@Composable
fun TrafficBar(fraction: Float?) {
    val c = Sybetec.colors
    val shape = Sybetec.shapes.pill
    // Used traffic can exceed the total, so the fill stops at the full width.
    val used = (fraction ?: 0f).coerceIn(0f, 1f)
    // Example: a fraction of 1.3 clamps to 1 and fills the whole 6 dp track, while -0.2 and null
    // both become 0 and leave only the hairline track.
    Box(Modifier.fillMaxWidth().height(6.dp).background(c.hairline, shape)) {
        // The fill shares the track's pill shape, so its right end is rounded as well.
        Box(Modifier.fillMaxWidth(used).fillMaxHeight().background(c.teal, shape))
    }
}
