/*
 * Draws a tappable full-width menu line: a teal icon, a title over a subtitle, and an optional
 * dimmed value at the end. The onClick action covers the entire row.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.theme.Sybetec

/** A tappable menu line inside a card: icon, title over a subtitle, and an optional value at the end. */
@Composable
fun MenuRow(
    title: String,
    onClick: () -> Unit,
    sub: String,
    icon: ImageVector,
    value: String? = null,
) {
    val c = Sybetec.colors
    // clickable comes before padding, so the ripple and touch area include the padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null content description keeps the icon out of accessibility, leaving the title to
        // name the row.
        Icon(icon, null, Modifier.size(20.dp), c.teal)
        // weight(1f) lets the text take all the space between icon and value, pushing the value to
        // the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.fg, style = Sybetec.type.menuTitle)
            Text(sub, color = c.fgMuted, style = Sybetec.type.menuSubtitle)
        }
        // With no value nothing is drawn, and the text column takes that width.
        if (value != null) Text(value, color = c.fgDim, style = Sybetec.type.label)
    }
}
