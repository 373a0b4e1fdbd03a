/*
 * Renders a fixed gallery of the design components headlessly to PNG files, once in the dark
 * palette and once in the light one. main builds an ImageComposeScene around GalleryBoard for each
 * palette, encodes the rendered frame and writes it into the output directory. GalleryBoard stacks
 * labelled sections (connect button states, cards, badges, flags, text styles) on a single
 * background. Sample supplies the card examples and is used only by GalleryBoard.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.EncodedImageFormat
import ru.sybetec.vpn.design.component.ConnectButton
import ru.sybetec.vpn.design.component.ConnectVisual
import ru.sybetec.vpn.design.component.SignalBadge
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.flag.CountryFlag
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme
import java.io.File

/**
 * Рендерит галерею SYBETEC Signal в PNG — в тёмной и светлой палитрах — через
 * [ImageComposeScene] (headless-рендер Skia).
 *
 * Каталог вывода — первый аргумент, по умолчанию `build/snapshots`.
 */
fun main(args: Array<String>) {
    // The first argument wins when present; otherwise the path is relative to the working
    // directory. mkdirs creates any missing parents.
    val outDir = File(args.firstOrNull() ?: "build/snapshots").apply { mkdirs() }
    // Each pair yields one scene and one file, so a run writes exactly two PNGs: signal-dark.png
    // and signal-light.png.
    listOf(true to "dark", false to "light").forEach { (dark, name) ->
        val scene = ImageComposeScene(
            width = 1720,
            height = 2080,
            density = Density(2f),
        ) {
            // The scene is 1720×2080 pixels at density 2, so GalleryBoard is laid out in an
            // 860×1040 dp space.
            SybetecTheme(darkTheme = dark) { GalleryBoard() }
        }
        val out = File(outDir, "signal-$name.png")
        try {
            // encodeToData can return null, and the non-null assertion on the next line then
            // throws before any file is written.
            val data = scene.render().encodeToData(EncodedImageFormat.PNG)
            out.writeBytes(data!!.bytes)
        } finally {
            // Closing in finally releases the scene even when rendering, encoding or writing
            // throws; the exception still propagates and stops the loop.
            scene.close()
        }
        println("написано: ${out.absolutePath}")
    }
}

@Composable
fun GalleryBoard() {
    // The background fills the whole scene, so any area the column leaves empty still shows the
    // palette's ink colour.
    Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) {
        Column(
            Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Text("SYBETEC Signal", color = Sybetec.colors.fg, style = Sybetec.type.display)
            SignalHairline()

            Text("КНОПКА ПОДКЛЮЧЕНИЯ", color = Sybetec.colors.teal, style = Sybetec.type.badge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Four buttons at 150 dp plus three 16 dp gaps need 648 dp, which fits in the 804
                // dp left after the 28 dp padding on each side.
                listOf(
                    ConnectVisual.Disconnected to "Отключено",
                    ConnectVisual.Connecting to "Подключение",
                    ConnectVisual.Connected to "Подключено",
                    ConnectVisual.Failed to "Ошибка",
                ).forEach { (v, label) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The click handler does nothing, since a static image is only rendered
                        // and never clicked.
                        ConnectButton(state = v, onClick = {}, size = 150.dp)
                        Text(label, color = Sybetec.colors.fgMuted, style = Sybetec.type.badge,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }

            Text("КАРТОЧКИ", color = Sybetec.colors.teal, style = Sybetec.type.badge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights share the row after the two 14 dp gaps: (804 − 28) / 3 ≈ 258.7 dp
                // per card, whatever each card's text is.
                Sample("Обычная", Modifier.weight(1f))
                Sample("Выбранная", Modifier.weight(1f), selected = true)
                Sample("VIP", Modifier.weight(1f), vip = true)
            }

            Text("БЕЙДЖИ", color = Sybetec.colors.teal, style = Sybetec.type.badge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SignalBadge("VLESS", Sybetec.colors.teal)
                SignalBadge("XHTTP", Sybetec.colors.teal)
                SignalBadge("HYSTERIA2", Sybetec.colors.mint)
                SignalBadge("VIP", Sybetec.colors.vip)
            }

            Text("ФЛАГИ ИЗ ПОДПИСКИ", color = Sybetec.colors.teal, style = Sybetec.type.badge)
            // Коды стран как в подписке; последний — отсутствующий код (null).
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Fourteen entries at 30 dp with 10 dp gaps take 14·30 + 13·10 = 550 dp. The null
                // entry shows how CountryFlag draws a server that has no country code.
                listOf("NL", "DE", "FI", "SE", "LV", "EE", "FR", "US", "GB", "RU", "JP", "PL", "EU", null)
                    .forEach { CountryFlag(it, width = 30.dp) }
            }

            Text("ТЕКСТ", color = Sybetec.colors.teal, style = Sybetec.type.badge)
            Text("Название карточки", color = Sybetec.colors.fg, style = Sybetec.type.title)
            Text(
                "Основной текст: подключение защищено, трафик идёт через выбранный узел.",
                color = Sybetec.colors.fgDim,
                style = Sybetec.type.body,
            )
            Text("https://panel.example.com/sub/abc123", color = Sybetec.colors.fgDim, style = Sybetec.type.mono)
            Text("1.2 ГБ / 50 ГБ", color = Sybetec.colors.mint, style = Sybetec.type.numeric)
        }
    }
}

@Composable
private fun Sample(label: String, modifier: Modifier = Modifier, selected: Boolean = false, vip: Boolean = false) {
    // Карточка на той же поверхности [signalCard].
    val base = modifier.signalCard(vip = vip, selected = selected)
    // The caller's modifier, which carries the row weight, comes before signalCard, and padding
    // comes after it. This puts the 18 dp inset inside the card surface rather than around it.
    Column(base.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = Sybetec.colors.fg, style = Sybetec.type.title)
        Text(
            "Глубина — градиент, волосяная граница и свечение, а не тень.",
            color = Sybetec.colors.fgDim,
            style = Sybetec.type.bodySmall,
        )
        // The fixed-width Box limits the hairline to 110 dp instead of the card's full width.
        Box(Modifier.width(110.dp)) { SignalHairline() }
    }
}
