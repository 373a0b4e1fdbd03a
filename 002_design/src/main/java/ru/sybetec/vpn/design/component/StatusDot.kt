/*
 * Draws a filled circle in teal or the muted colour, at 6 dp or 10 dp, with no content of its own.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.theme.Sybetec

/** A round on/off marker: teal when [active], muted otherwise; [compact] draws the smaller size. */
@Composable
fun StatusDot(active: Boolean, compact: Boolean) {
    val c = Sybetec.colors
    Box(
        Modifier
            .size(if (compact) 6.dp else 10.dp)
            .background(if (active) c.teal else c.fgMuted, CircleShape),
    )
}
