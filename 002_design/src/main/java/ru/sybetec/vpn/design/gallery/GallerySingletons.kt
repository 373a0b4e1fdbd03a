/*
 * Builds a desktop window that shows the design components in either palette. galleryWindow opens
 * a 960 × 900 dp window whose content is windowContent, and closing that window ends the
 * application. windowContent keeps a dark-mode flag and wraps everything in the theme that flag
 * selects. Inside the theme it stacks a header row and four titled sections, and each section is
 * drawn by one of the other lambdas. The lambdas are stored as properties so that the section
 * calls can take them as plain values.
 */
package ru.sybetec.vpn.design.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import ru.sybetec.vpn.design.component.ConnectButton
import ru.sybetec.vpn.design.component.ConnectVisual
import ru.sybetec.vpn.design.component.SignalBadge
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme

/** Shared composable content of the design gallery window. */
object GallerySingletons {
    /**
     * Shows one connect button per visual state with its enum name underneath; the buttons do
     * nothing when clicked.
     */
    internal val connectButtons: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Iterates every ConnectVisual value, so adding one to the enum adds a button here
            // with no change to this code.
            ConnectVisual.entries.forEach {
                    visual ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Every button has the same fixed 168 dp size and the row does not scroll
                    // sideways, so four states need 4 × 168 + 3 × 20 = 732 dp of width, and more
                    // states can run past the window.
                    ConnectButton(
                        state = visual,
                        onClick = {},
                        size = 168.dp,
                    )
                    // The caption is the enum constant's name, so renaming a constant also renames
                    // its caption.
                    Text(
                        text = visual.name,
                        style = Sybetec.type.badge,
                        color = Sybetec.colors.fgMuted,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }

    /**
     * Shows a plain, a selected and a VIP card side by side so they can be compared.
     */
    internal val cards: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card has weight 1f, so after the two 16.dp gaps the row width is split into
            // equal thirds.
            CardSample(
                label = "Обычная",
                modifier = Modifier.weight(1f),
            )
            // This card differs from the first only by the selected flag.
            CardSample(
                label = "Выбранная",
                modifier = Modifier.weight(1f),
                selected = true,
            )
            // vip is set without selected, so this card shows the VIP styling on its own.
            CardSample(
                label = "VIP",
                modifier = Modifier.weight(1f),
                vip = true,
            )
        }
    }

    /**
     * Shows each text style of the theme once, from the largest role down, each paired with one of
     * the palette's foreground colours.
     */
    internal val textStyles: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Заголовок раздела",
                style = Sybetec.type.headline,
                color = Sybetec.colors.fg,
            )
            Text(
                text = "Название карточки",
                style = Sybetec.type.title,
                color = Sybetec.colors.fg,
            )
            // The sentence is long enough that it wraps, which shows how the body style breaks
            // lines.
            Text(
                text = "Основной текст: подключение защищено, трафик идёт через выбранный узел.",
                style = Sybetec.type.body,
                color = Sybetec.colors.fgDim,
            )
            Text(
                text = "Второстепенная подпись",
                style = Sybetec.type.bodySmall,
                color = Sybetec.colors.fgMuted,
            )
            // A placeholder string, used only to show the mono style.
            Text(
                text = "https://panel.example.com/sub/abc123",
                style = Sybetec.type.mono,
                color = Sybetec.colors.fgDim,
            )
            // The numeric style is shown on a used/total traffic figure in mint.
            Text(
                text = "1.2 ГБ / 50 ГБ",
                style = Sybetec.type.numeric,
                color = Sybetec.colors.mint,
            )
        }
    }

    /**
     * The Section calls read the other lambdas when this one runs, not when the object is built,
     * so referring to `badges`, declared further down, is fine. Reading it in a
     * property initializer above its declaration would get null.
     */
    internal val windowContent: @Composable FrameWindowScope.() -> Unit = {
        val dark = remember { mutableStateOf(true) }
        SybetecTheme(dark.value) {
            // The background is drawn inside the theme call, so flipping the flag recolours the
            // whole window and not only the components.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Sybetec.colors.ink),
            ) {
                // verticalScroll comes before padding, so the 28.dp inset sits inside the scrolled
                // content and scrolls with it rather than framing the viewport.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Header row: the title sits on the left, and the mode label and switch sit on
                    // the right.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = "SYBETEC Signal",
                            style = Sybetec.type.display,
                            color = Sybetec.colors.fg,
                        )
                        // This empty weighted Box takes all the leftover width, pushing the mode
                        // label and switch to the right edge.
                        Box(modifier = Modifier.weight(1f))
                        // The label names the palette in use and reads the same flag that the
                        // switch writes.
                        Text(
                            text = if (dark.value) "Тёмная" else "Светлая",
                            style = Sybetec.type.label,
                            color = Sybetec.colors.fgDim,
                            modifier = Modifier.padding(end = 10.dp),
                        )
                        // Writing the flag recomposes this lambda, and the theme call then gives
                        // the other palette to every section below it.
                        Switch(
                            checked = dark.value,
                            onCheckedChange = { dark.value = it },
                        )
                    }
                    // A hairline separates the header from the sections.
                    SignalHairline()
                    // The order of these calls is the order of sections on screen.
                    Section("Кнопка подключения", connectButtons)
                    Section("Карточки", cards)
                    Section("Бейджи", badges)
                    Section("Текст", textStyles)
                }
            }
        }
    }

    /**
     * Shows the badge colours: teal for two protocol labels, mint for one, and the VIP colour for
     * the VIP badge.
     */
    internal val badges: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SignalBadge(
                text = "VLESS",
                color = Sybetec.colors.teal,
            )
            SignalBadge(
                text = "XHTTP",
                color = Sybetec.colors.teal,
            )
            SignalBadge(
                text = "HYSTERIA2",
                color = Sybetec.colors.mint,
            )
            SignalBadge(
                text = "VIP",
                color = Sybetec.colors.vip,
            )
        }
    }

    /**
     * Opens the gallery as one window; its window state is remembered, so a resize survives
     * recomposition.
     */
    internal val galleryWindow: @Composable ApplicationScope.() -> Unit = {
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(width = 960.dp, height = 900.dp),
            title = "SYBETEC Signal — галерея",
            content = windowContent,
        )
    }
}
