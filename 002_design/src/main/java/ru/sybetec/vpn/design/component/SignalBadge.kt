/*
 * Draws a short text as a pill-shaped badge whose text, fill and border all come from one colour.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.Sybetec

/** A small pill label: the text in [color] over a faint fill of the same colour. */
@Composable
fun SignalBadge(text: String, color: Color) {
    val shape = Sybetec.shapes.pill
    Text(
        text,
        modifier = Modifier
            .background(color.mix(12), shape)
            .border(1.dp, color.mix(30), shape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = color,
        style = Sybetec.type.badge,
    )
}
