/*
 * Provides the primary and secondary pill buttons. Both hand their label to one private
 * composable, so the icon and text layout stays the same. Only the Material3 button type differs,
 * with its filled or outlined container.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.theme.Sybetec

/** Filled primary action: teal pill with ink text (colours come from the Material3 bridge). */
@Composable
fun SybetecButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    // Only the leading icon is passed on; the primary button takes no trailing icon.
    Button(onClick, modifier, enabled, shape = Sybetec.shapes.pill) { PillLabel(text, leadingIcon) }
}

/** Secondary action: hairline-bordered pill (colours come from the Material3 bridge). */
@Composable
fun SybetecOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    // The secondary button alone passes a trailing icon through.
    OutlinedButton(onClick, modifier, enabled, shape = Sybetec.shapes.pill) { PillLabel(text, leadingIcon, trailingIcon) }
}

/** The content both pills share: optional icons beside the label. */
@Composable
private fun PillLabel(text: String, leadingIcon: ImageVector?, trailingIcon: ImageVector? = null) {
    // Emits bare children and relies on the button's content row to put them side by side. The
    // spacer is added only with an icon, so a plain label has no stray gap.
    if (leadingIcon != null) {
        Icon(leadingIcon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, style = Sybetec.type.label)
    // The trailing spacer goes before the icon, mirroring the leading side.
    if (trailingIcon != null) {
        Spacer(Modifier.width(8.dp))
        Icon(trailingIcon, null, Modifier.size(18.dp))
    }
}
