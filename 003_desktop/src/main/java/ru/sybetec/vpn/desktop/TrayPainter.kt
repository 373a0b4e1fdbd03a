/*
 * Draws the tray icon as a shield outline, with the colour taken from the tunnel status passed in
 * at construction. A painter is fixed to one status, so showing a new state means making a new
 * painter.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import ru.sybetec.vpn.ui.platform.TunnelStatus

/** Символ в трее: контур щита в цвете состояния; при подключении — с точкой внутри. */
class TrayPainter(private val status: TunnelStatus) : Painter() {

    /**
     * Nominal 22×22 size; all drawing below is scaled from the actual size, so larger canvases
     * scale the shield proportionally.
     */
    override val intrinsicSize: Size = Size(22f, 22f)

    override fun DrawScope.onDraw() {
        // The when is exhaustive over the four TunnelStatus values, so adding a status will not
        // compile until it gets a colour here.
        val accent = when (status) {
            TunnelStatus.Connected -> Color(0xFF2DD4BF)
            TunnelStatus.Failed -> Color(0xFFFB7185)
            TunnelStatus.Connecting -> Color(0xFFFBBF24)
            TunnelStatus.Disconnected -> Color(0xFF8E8E93)
        }
        val w = size.width
        val h = size.height
        // The outline is defined as fractions of width and height; for example, on a 22×22 canvas
        // it starts at (11, 2.64) and its tip reaches y = 19.8.
        val shield = Path().apply {
            moveTo(w * 0.50f, h * 0.12f)
            cubicTo(w * 0.78f, h * 0.12f, w * 0.86f, h * 0.20f, w * 0.86f, h * 0.24f)
            cubicTo(w * 0.86f, h * 0.62f, w * 0.72f, h * 0.80f, w * 0.50f, h * 0.90f)
            cubicTo(w * 0.28f, h * 0.80f, w * 0.14f, h * 0.62f, w * 0.14f, h * 0.24f)
            cubicTo(w * 0.14f, h * 0.20f, w * 0.22f, h * 0.12f, w * 0.50f, h * 0.12f)
            close()
        }
        // The stroke is 11% of the width, about 2.4 px at 22 px.
        drawPath(shield, color = accent, style = Stroke(width = w * 0.11f))
        if (status == TunnelStatus.Connected) {
            drawCircle(accent, radius = w * 0.13f, center = Offset(w * 0.50f, h * 0.46f))
        }
    }
}
