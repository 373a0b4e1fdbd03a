/*
 * Lays out a sub-screen as a fixed header row above a scrolling column. The header holds a round
 * back button that calls onBack and a one-line title. The caller's content goes into the column,
 * which adds 16 dp side padding and 14 dp spacing between children.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.Sybetec

/** A sub-screen: a back button with the title, then the scrolling [content] column. */
@Composable
fun ScreenScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Sybetec.colors
    // The caller's modifier applies only to the outer column, not to the header or the scroll
    // area.
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(c.tint.mix(4)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(SybetecIcons.back, "Назад", Modifier.size(20.dp), c.fg) }
            // weight(1f) keeps a long title from pushing the button away; it is cut to one line
            // with an ellipsis.
            Text(title, Modifier.weight(1f), color = c.fg, style = Sybetec.type.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only this column scrolls, so the header stays in place. The scroll state is remembered,
        // so the position survives recomposition.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}
