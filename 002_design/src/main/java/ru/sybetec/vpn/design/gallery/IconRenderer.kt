package ru.sybetec.vpn.design.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.ImageComposeScene
import org.jetbrains.skia.EncodedImageFormat
import ru.sybetec.vpn.design.icon.BrandMark
import java.io.File

/**
 * Запекает иконку приложения в PNG из vector asset [BrandMark].
 *
 * Что получается:
 *  - `SybetecVpn.iconset/icon_<s>x<s>.png` и `@2x` — набор размеров под `.iconset`;
 *  - `windows/icon_<s>x<s>.png` — набор размеров с прозрачным фоном;
 *  - `appstore-1024.png` — непрозрачная иконка с плашкой, альфа отрезана;
 *  - `ios-1024.png` — то же, но знак на весь холст;
 *  - `foreground-432.png` — знак без плашки на прозрачном фоне.
 */
fun main(args: Array<String>) {
    // The first argument overrides the output directory. The result of mkdirs is ignored, so a
    // failure only shows up when a file is written.
    val out = File(args.firstOrNull() ?: "build/icons").apply { mkdirs() }

    // ── .iconset для mac — с @2x ──
    val iconset = File(out, "SybetecVpn.iconset").apply { mkdirs() }
    listOf(16, 32, 64, 128, 256, 512, 1024).forEach { px ->
        render(px, plate = true, opaque = true, File(iconset, "icon_${px}x${px}.png"))
    }
    listOf(16, 32, 128, 256, 512).forEach { base ->
        render(base * 2, plate = true, opaque = true, File(iconset, "icon_${base}x${base}@2x.png"))
    }

    // ── windows: набор размеров с прозрачным фоном ──
    val windows = File(out, "windows").apply { mkdirs() }
    listOf(16, 20, 24, 32, 40, 48, 64, 128, 256).forEach { px ->
        render(px, plate = true, opaque = false, File(windows, "icon_${px}x${px}.png"))
    }

    // ── из одного эталона — десктоп, iOS, маркет ──
    render(1024, plate = true, opaque = true, File(out, "appstore-1024.png"), dropAlpha = true)
    // iOS: без альфы, знак на весь холст.
    render(1024, plate = true, opaque = true, File(out, "ios-1024.png"), dropAlpha = true, fullBleed = true)
    // Android: только знак, без плашки и на прозрачном фоне.
    render(432, plate = false, opaque = false, File(out, "foreground-432.png"))

    println("написано: ${out.absolutePath}")
}

private fun render(
    pixels: Int,
    plate: Boolean,
    opaque: Boolean,
    target: File,
    dropAlpha: Boolean = false,
    fullBleed: Boolean = false,
) {
    // Density(1f): 1 dp равен одному пикселю.
    val scene = ImageComposeScene(pixels, pixels, density = Density(1f)) {
        Artwork(pixels, plate, opaque, fullBleed)
    }
    try {
        // Throws instead of writing an empty file when encoding returns null.
        val png = checkNotNull(scene.render().encodeToData(EncodedImageFormat.PNG)).bytes
        if (!dropAlpha) {
            target.writeBytes(png)
            return
        }
        // Отрезаем альфу: перерисовываем картинку в RGB без прозрачности.
        val argb = javax.imageio.ImageIO.read(png.inputStream())
        // TYPE_INT_RGB has no alpha channel. Its pixels start at zero, so any transparent area
        // would come out black. Callers pass opaque = true, so the background already covers the
        // whole canvas.
        val rgb = java.awt.image.BufferedImage(pixels, pixels, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        g.drawImage(argb, 0, 0, null)
        g.dispose()
        javax.imageio.ImageIO.write(rgb, "png", target)
    } finally {
        // Runs on every path, including the early return and any exception while encoding or
        // writing.
        scene.close()
    }
}

@Composable
private fun Artwork(pixels: Int, plate: Boolean, opaque: Boolean, fullBleed: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (opaque) Color(0xFF_05_08_0A) else Color.Transparent),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        val painter = rememberVectorPainter(BrandMark.vector(plate = plate, fullBleed = fullBleed))
        // Без плашки знак получает отступ в 16 % от размера.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(if (plate) 0.dp else (pixels * 0.16f).dp),
        )
    }
}
