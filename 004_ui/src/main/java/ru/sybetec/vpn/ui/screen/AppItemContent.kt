/*
 * Draws one entry of a lazy installed-apps list as a callable object that the list invokes with an
 * item index. The row looks up that entry in items and drives three things from its selected flag:
 * the card styling, the checkbox-style toggle state and the trailing dot. A toggle is forwarded
 * through an AppToggleCallback built from actions and the tapped app. Icons come from the optional
 * applicationIcon slot when it is supplied.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecColors
import ru.sybetec.vpn.ui.state.InstalledAppUi

/**
 * One row of the installed-apps list: icon, label and package name, and a
 * selection dot. Tapping the row toggles the app's selection.
 */
internal class AppItemContent(
    private val items: List<InstalledAppUi>,
    private val actions: AppsActions,
    private val applicationIcon: (@Composable (String) -> Unit)?,
    private val colors: SybetecColors,
) {
    /**
     * Renders the row at index; the scope is unused here.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or this lookup throws, so the list's item count has to
        // match items.size.
        val app = items[index]
        // Semantics merging makes accessibility services read icon, label and package as one
        // checkbox. Padding comes after toggleable in the chain, so the padded area is also
        // tappable.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .signalCard(interactive = true, selected = app.selected)
                    .semantics(mergeDescendants = true) {}
                    .toggleable(
                        value = app.selected,
                        role = Role.Checkbox,
                        onValueChange = AppToggleCallback(actions, app),
                    ).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the caller supplies an icon renderer, it gets only the package name and decides
            // the icon's size itself.
            if (applicationIcon != null) {
                applicationIcon(app.packageName)
            } else {
                // The generic fallback icon has no content description because the label text
                // already names the row.
                Icon(
                    SybetecIcons.apps,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = colors.fgMuted,
                )
            }
            // weight(1f) gives the text the width left over after the icon and dot, so long names
            // ellipsize instead of pushing the dot off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = app.label,
                    style = Sybetec.type.label,
                    color = colors.fg,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = app.packageName,
                    style = Sybetec.type.mono,
                    color = colors.fgMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The 18dp circle is teal when the app is selected and hairline-coloured otherwise.
            Box(
                modifier =
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (app.selected) colors.teal else colors.hairline),
                contentAlignment = Alignment.Center,
            ) {
                // The 6dp ink centre appears only for selected apps, giving a filled radio-style
                // mark.
                if (app.selected) {
                    Box(
                        modifier =
                            Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(colors.ink),
                    )
                }
            }
        }
    }
}
