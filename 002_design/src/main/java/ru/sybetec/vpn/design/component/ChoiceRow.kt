/*
 * Draws one option of a single-choice group as a full-width row. The title and note stack on the
 * left, and a radio mark shows the selected state on the right. The title is dimmed while the
 * option is not selected.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.theme.Sybetec

/** One option of a single choice inside a card: title over a note, and a radio mark at the end. */
@Composable
fun ChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    note: String,
) {
    val c = Sybetec.colors
    // selectable makes the whole row the click target and reports its selected state to
    // accessibility. Padding comes after it, so the padded area responds to taps too.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick).padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text all the width the radio mark does not use.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (selected) c.fg else c.fgDim, style = Sybetec.type.menuTitle)
            Text(note, color = c.fgMuted, style = Sybetec.type.menuSubtitle)
        }
        // The whole row handles the click, so the radio mark is display only.
        RadioButton(selected, onClick = null)
    }
}
