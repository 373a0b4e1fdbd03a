package ru.sybetec.vpn.design.flag

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.Sybetec

/**
 * Small vector country flags, drawn on a Canvas from flat primitives
 * (bands, crosses, circles).
 *
 * [code] is a two-letter country code, matched case-insensitively; an unknown
 * or null code falls back to a neutral globe. The flag is clipped to a
 * rounded rectangle.
 */
@Composable
fun CountryFlag(
    code: String?,
    modifier: Modifier = Modifier,
    width: Dp = 24.dp,
) {
    val border = Sybetec.colors.fg.mix(25)
    val muted = Sybetec.colors.fgMuted
    // Height is two thirds of the width (24dp gives 24x16), so every flag is drawn at 3:2.
    Canvas(
        modifier = modifier
            .size(width, width * 2 / 3)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(width * 0.1f)),
    ) {
        // uppercase() is locale-independent, so "fr" and "FR" pick the same flag; a null code
        // skips the lookup and ends up as the globe.
        val draw = code?.uppercase()?.let { flagOf(it) }
        if (draw == null) {
            drawGlobe(muted)
        } else {
            // Runs the flag lambda with this Canvas as receiver. The outline is drawn after it so
            // it sits on top of the bands.
            draw(this)
            // Thin outline around the flag.
            drawRect(border, style = Stroke(1f))
        }
    }
}

private val WHITE = Color(0xFFFFFFFF)

private fun flagOf(code: String): (DrawScope.() -> Unit)? = when (code) {
    "FR" -> bars(listOf(Color(0xFF002395), WHITE, Color(0xFFED2939)))    // 3 vertical
    "US" -> ({                                                           // 13 stripes + canton
        val h = size.height / 13f
        // Even indices are red, so stripes 0 and 12 (top and bottom) are red.
        for (i in 0 until 13) drawRect(if (i % 2 == 0) Color(0xFFB31942) else WHITE, Offset(0f, i * h), Size(size.width, h))
        // The canton is drawn after the stripes to cover them. It spans 7 stripe heights and 40%
        // of the width.
        drawRect(Color(0xFF0A3161), Offset.Zero, Size(size.width * 0.4f, h * 7))
    })
    "DE" -> stripes(listOf(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00)))   // 3 horizontal
    "EE" -> stripes(listOf(Color(0xFF0072CE), Color(0xFF000000), WHITE))
    "NL" -> stripes(listOf(Color(0xFFAE1C28), WHITE, Color(0xFF21468B)))
    "PL" -> stripes(listOf(WHITE, Color(0xFFDC143C)))
    "RU" -> stripes(listOf(WHITE, Color(0xFF0039A6), Color(0xFFD52B1E)))
    "FI" -> nordic(WHITE, Color(0xFF002F6C))
    "SE" -> nordic(Color(0xFF006AA7), Color(0xFFFECC00))
    "EU" -> ({                                                           // blue + gold ring
        drawRect(Color(0xFF003399))
        drawCircle(Color(0xFFFFCC00), size.height * 0.18f, Offset(size.width / 2, size.height / 2), style = Stroke(2f))
    })
    "GB", "UK" -> ({ // Union Jack
        val w = size.width; val h = size.height
        drawRect(Color(0xFF012169))
        clipRect(0f, 0f, w, h) {
            drawLine(WHITE, Offset(0f, 0f), Offset(w, h), h * 0.22f)
            drawLine(WHITE, Offset(w, 0f), Offset(0f, h), h * 0.22f)
            // The red diagonals (0.1h) are drawn over the white ones (0.22h), leaving a 0.06h
            // white edge on each side.
            drawLine(Color(0xFFC8102E), Offset(0f, 0f), Offset(w, h), h * 0.1f)
            drawLine(Color(0xFFC8102E), Offset(w, 0f), Offset(0f, h), h * 0.1f)
        }
        // Each cross band is centred: 0.37h + 0.26h/2 = 0.5h, and 0.4w + 0.2w/2 = 0.5w. The red
        // bands are also centred (0.43 + 0.07, 0.44 + 0.06) and are drawn after the white ones to
        // overlay them.
        drawRect(WHITE, Offset(0f, h * 0.37f), Size(w, h * 0.26f))
        drawRect(WHITE, Offset(w * 0.4f, 0f), Size(w * 0.2f, h))
        drawRect(Color(0xFFC8102E), Offset(0f, h * 0.43f), Size(w, h * 0.14f))
        drawRect(Color(0xFFC8102E), Offset(w * 0.44f, 0f), Size(w * 0.12f, h))
    })
    "JP" -> ({ drawRect(WHITE); drawCircle(Color(0xFFBC002D), size.height * 0.3f, Offset(size.width / 2, size.height / 2)) })
    "LV" -> ({ drawRect(Color(0xFF9E3039)); drawRect(WHITE, Offset(0f, size.height * 0.4f), Size(size.width, size.height * 0.2f)) })
    else -> null
}

/** Equal horizontal bands, top to bottom. */
private fun stripes(colors: List<Color>): DrawScope.() -> Unit = {
    val h = size.height / colors.size
    colors.forEachIndexed { i, c -> drawRect(c, Offset(0f, i * h), Size(size.width, h)) }
}

/** Equal vertical bands, left to right. */
private fun bars(colors: List<Color>): DrawScope.() -> Unit = {
    val w = size.width / colors.size
    colors.forEachIndexed { i, c -> drawRect(c, Offset(i * w, 0f), Size(w, size.height)) }
}

/** Nordic cross with a fixed-position vertical bar (offset toward the hoist). */
private fun nordic(field: Color, cross: Color): DrawScope.() -> Unit = {
    val w = size.width; val h = size.height
    drawRect(field)
    val cw = h * 0.22f
    drawRect(cross, Offset(0f, h / 2 - cw / 2), Size(w, cw))              // horizontal
    drawRect(cross, Offset(w * 0.32f - cw / 2, 0f), Size(cw, h))          // vertical
}

/** Neutral globe fallback for unknown / null codes. */
private fun DrawScope.drawGlobe(color: Color) {
    // For 24x16, r is about 6.15, so the ring stays inside the 16px height.
    val r = size.minDimension / 2.6f
    val c = Offset(size.width / 2f, size.height / 2f)
    drawCircle(color, r, c, style = Stroke(1.4f))
    drawLine(color, Offset(c.x - r, c.y), Offset(c.x + r, c.y), strokeWidth = 1.4f)
    // This oval is r wide and 2r tall, centred on c, and draws the meridian.
    drawOval(color, Offset(c.x - r * 0.5f, c.y - r), Size(r, r * 2), style = Stroke(1.4f))
}

// Clip helper: draw [block] clipped to the rect [(l,t)-(r,b)].
private inline fun DrawScope.clipRect(left: Float, top: Float, right: Float, bottom: Float, block: DrawScope.() -> Unit) {
    val clip = androidx.compose.ui.geometry.Rect(left, top, right, bottom)
    clipRect(clip, block)
}

// Save the draw canvas, clip it to [rect], run [block], then restore.
private inline fun DrawScope.clipRect(rect: Rect, block: DrawScope.() -> Unit) {
    // The save/restore pair keeps the clip limited to [block].
    drawContext.canvas.save()
    drawContext.canvas.clipRect(rect)
    block()
    drawContext.canvas.restore()
}
