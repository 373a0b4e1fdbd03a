/*
 * Opens a desktop Compose window that shows sample Sybetec design components. main builds a
 * 900×720 window, wraps all content in SybetecTheme, and paints a flat background colour followed
 * by signatureBackground behind a scrolling column. That column stacks titled Section blocks.
 * Section puts a teal badge heading above whatever content it is given. CardSample applies
 * signalCard with its vip and selected flags, then lays out a title, a body line and a short
 * hairline inside.
 */
package ru.sybetec.vpn.design.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.modifier.signatureBackground
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme

/**
 * Живая витрина Sybetec Design — стеклянные карточки поверх signature-фона,
 * hairline-сепаратор, типографика.
 */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Sybetec Design Gallery",
        state = rememberWindowState(width = 900.dp, height = 720.dp),
    ) {
        // Every read of Sybetec.colors and Sybetec.type below happens inside this theme block.
        SybetecTheme {
            // The flat bg fill is chained before signatureBackground, so it is applied first in
            // the draw order.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Sybetec.colors.bg)
                    .signatureBackground(),
            ) {
                // verticalScroll comes before padding, so the 32dp inset sits inside the
                // scrollable area and scrolls with the content.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                    Text("Sybetec Design System", style = Sybetec.type.title, color = Sybetec.colors.fg)
                    Text("Живая витрина — десктоп-рендер того же кода, что едет в мобилку", style = Sybetec.type.bodySmall, color = Sybetec.colors.fgDim)

                    Section("Карточки") {
                        // Each card takes weight 1f, so the three share the row width equally
                        // after the two 14dp gaps. With an 836dp row, for example, (836 − 28) / 3
                        // ≈ 269dp per card.
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            CardSample("Глубина — градиент", Modifier.weight(1f))
                            CardSample("Выбрана — teal", Modifier.weight(1f), selected = true)
                            CardSample("VIP — amber", Modifier.weight(1f), vip = true)
                        }
                    }

                    Section("Hairline") {
                        // SignalHairline is given a fixed 360dp box to span.
                        Box(Modifier.width(360.dp)) { SignalHairline() }
                    }
                }
            }
        }
    }
}

@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = Sybetec.type.badge, color = Sybetec.colors.teal)
        content()
    }
}

@Composable
fun CardSample(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    vip: Boolean = false,
) {
    // signalCard is chained before padding, so the card surface covers the 20dp inner spacing as
    // well.
    Column(
        modifier
            .signalCard(true, vip, selected)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, style = Sybetec.type.title, color = Sybetec.colors.fg)
        Text(
            "Глубина — градиент, волосяная граница и свечение, а не тень.",
            style = Sybetec.type.bodySmall,
            color = Sybetec.colors.fgDim,
        )
        // A 120dp box caps the hairline width inside each card.
        Box(Modifier.width(120.dp)) { SignalHairline() }
    }
}
