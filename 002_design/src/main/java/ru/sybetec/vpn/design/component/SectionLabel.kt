/*
 * Draws a short teal heading in the badge text style and adds no padding, so the caller decides
 * where it sits.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.sybetec.vpn.design.theme.Sybetec

/** Small teal heading above a group of cards. */
@Composable
fun SectionLabel(text: String) {
    Text(text, color = Sybetec.colors.teal, style = Sybetec.type.badge)
}
