/*
 * Builds a 512-unit-square vector logo as a Compose ImageVector by adding paths in paint order, so
 * each later path draws over the earlier ones. The order is: an optional background plate with two
 * faint rings, then the shield outline, two mirrored wing halves, the lock body with its keyhole,
 * and a translucent highlight. The private gradient helpers take the viewport size, so their start
 * and end points use the same coordinates as the paths. Each call to vector builds a new
 * ImageVector.
 */
package ru.sybetec.vpn.design.icon

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Shield + lock mark as a vector.
 *
 * `plate = true` draws the rounded-square gradient plate behind the mark.
 * `fullBleed = true` makes the plate fill the WHOLE 512 viewport instead of
 * a rounded square, without a border ring. `plate = false` draws only the
 * transparent shield+lock mark.
 */
object BrandMark {
    /**
     * When plate is false, both the plate and its rings are skipped; fullBleed only matters when
     * plate is true.
     */
    fun vector(plate: Boolean = true, fullBleed: Boolean = false): ImageVector =
        ImageVector.Builder(
            name = "SybetecMark",
            defaultWidth = 512.dp,
            defaultHeight = 512.dp,
            viewportWidth = 512f,
            viewportHeight = 512f,
        ).apply {
            if (plate) {
                addPath(
                    pathData = PathBuilder().apply {
                        if (fullBleed) {
                            moveTo(0f, 0f); lineTo(512f, 0f)
                            lineTo(512f, 512f); lineTo(0f, 512f); close()
                        } else {
                            // Rounded square inset 16 from every edge with corner radius 108, so
                            // each straight side runs from 124 (16+108) to 388 (496-108). The four
                            // arcs join the sides, and the inset keeps the 2.5-wide border stroke
                            // inside the viewport.
                            moveTo(124f, 16f); lineTo(388f, 16f); arcToRelative(108f, 108f, 0f, false, true, 108f, 108f); lineTo(496f, 388f); arcToRelative(108f, 108f, 0f, false, true, -108f, 108f); lineTo(124f, 496f); arcToRelative(108f, 108f, 0f, false, true, -108f, -108f); lineTo(16f, 124f); arcToRelative(108f, 108f, 0f, false, true, 108f, -108f); close()
                        }
                    }.nodes,
                    fill = Brush.linearGradient(
                        colorStops = arrayOf(
                            0f to Color(0xFF0F172A),
                            0.5f to Color(0xFF090D16),
                            1f to Color(0xFF020408),
                        ),
                        start = androidx.compose.ui.geometry.Offset(0f, 0f),
                        end = androidx.compose.ui.geometry.Offset(512f, 512f),
                    ),
                    // No border ring in full-bleed mode.
                    stroke = if (fullBleed) null else SolidColor(Color(0xFF0F766E).copy(alpha = 0.4f)),
                    strokeLineWidth = 2.5f,
                )
                // Faint concentric rings on the plate.
                listOf(180f, 130f).forEach { r ->
                    addPath(
                        pathData = PathBuilder().apply {
                            // Each circle is drawn as two half arcs. A single arc whose end equals
                            // its start draws nothing, so the path goes from the leftmost point to
                            // the rightmost and back; for r=180 it spans x 76 to 436.
                            moveTo(256f - r, 256f)
                            arcToRelative(r, r, 0f, true, true, r * 2, 0f)
                            arcToRelative(r, r, 0f, true, true, -r * 2, 0f)
                            close()
                        }.nodes,
                    stroke = SolidColor(Color.White.copy(alpha = 0.08f)),
                    strokeLineWidth = 1.5f,
                )
                }
            }

            addPath(
                pathData = PathBuilder().apply {
                    // Shield outline, symmetric about x=256. The top is at y 90, the shoulders are
                    // at x 112 and 400 at y 140, and the tip is at y 422. It is stroked only, so
                    // the plate shows through.
                    moveTo(256f, 90f)
                    curveTo(330f, 90f, 380f, 108f, 400f, 140f)
                    curveTo(400f, 250f, 360f, 350f, 256f, 422f)
                    curveTo(152f, 350f, 112f, 250f, 112f, 140f)
                    curveTo(132f, 108f, 182f, 90f, 256f, 90f)
                    close()
                }.nodes,
                stroke = tealGradient(512f),
                strokeLineWidth = 18f,
                strokeLineJoin = StrokeJoin.Round,
            )

            addPath(
                pathData = PathBuilder().apply {
                    // Left half. It mirrors the right half about x=256 (165↔347, 192↔320,
                    // 215↔297), and both meet at (256,128) and (256,265). The right half uses the
                    // darker gradient for shading.
                    moveTo(256f, 128f); lineTo(165f, 315f)
                    curveTo(155f, 335f, 170f, 355f, 192f, 355f); lineTo(215f, 355f); lineTo(256f, 265f); close()
                }.nodes,
                fill = tealGradient(512f),
            )
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(256f, 128f); lineTo(347f, 315f)
                    curveTo(357f, 335f, 342f, 355f, 320f, 355f); lineTo(297f, 355f); lineTo(256f, 265f); close()
                }.nodes,
                fill = tealDarkGradient(512f),
            )

            addPath(
                pathData = PathBuilder().apply {
                    // Lock body with a rounded top between x 230 and 282 that peaks at y 238. It
                    // widens to x 224–288 at its rounded bottom at y 335.
                    moveTo(230f, 265f); curveTo(230f, 250f, 241f, 238f, 256f, 238f)
                    curveTo(271f, 238f, 282f, 250f, 282f, 265f)
                    lineTo(288f, 320f); curveTo(288f, 328f, 282f, 335f, 274f, 335f); lineTo(238f, 335f)
                    curveTo(230f, 335f, 224f, 328f, 224f, 320f); close()
                }.nodes,
                fill = lockGradient(512f),
            )
            addPath(
                pathData = PathBuilder().apply {
                    // Keyhole circle of radius 10 centred at (256,275), drawn with the same
                    // two-arc method as the rings.
                    moveTo(246f, 275f); arcToRelative(10f, 10f, 0f, true, true, 20f, 0f); arcToRelative(10f, 10f, 0f, true, true, -20f, 0f); close()
                }.nodes,
                fill = SolidColor(Ink),
            )
            addPath(
                pathData = PathBuilder().apply {
                    // Keyhole slot from y 277 to 305, widening from 8 to 12 units. It overlaps the
                    // circle so the two read as one shape.
                    moveTo(252f, 277f); lineTo(260f, 277f); lineTo(262f, 305f); lineTo(250f, 305f); close()
                }.nodes,
                fill = SolidColor(Ink),
            )

            addPath(
                pathData = PathBuilder().apply {
                    // Highlight from the shared apex down the right side. It is added last so it
                    // lies over every other shape.
                    moveTo(256f, 128f); lineTo(330f, 270f); lineTo(310f, 270f); lineTo(256f, 160f); close()
                }.nodes,
                fill = SolidColor(Color.White.copy(alpha = 0.25f)),
            )
        }.build()

    /**
     * Same colour as the plate gradient's middle stop.
     */
    private val Ink = Color(0xFF090D16)

    /**
     * Gradient coordinates are in viewport space, so passing s=512 stretches the diagonal over the
     * whole icon rather than over the filled path's own bounds.
     */
    private fun tealGradient(s: Float) = Brush.linearGradient(
        colorStops = arrayOf(
            0f to Color(0xFF2DD4BF),
            0.4f to Color(0xFF14B8A6),
            1f to Color(0xFF0F766E),
        ),
        start = androidx.compose.ui.geometry.Offset(0f, 0f),
        end = androidx.compose.ui.geometry.Offset(s, s),
    )

    /**
     * Vertical gradient from top to bottom, unlike the diagonal teal and lock gradients.
     */
    private fun tealDarkGradient(s: Float) = Brush.linearGradient(
        colorStops = arrayOf(
            0f to Color(0xFF0F766E),
            1f to Color(0xFF042F2C),
        ),
        start = androidx.compose.ui.geometry.Offset(0f, 0f),
        end = androidx.compose.ui.geometry.Offset(0f, s),
    )

    private fun lockGradient(s: Float) = Brush.linearGradient(
        colorStops = arrayOf(
            0f to Color.White.copy(alpha = 0.95f),
            1f to Color(0xFFCCFBF1).copy(alpha = 0.8f),
        ),
        start = androidx.compose.ui.geometry.Offset(0f, 0f),
        end = androidx.compose.ui.geometry.Offset(s, s),
    )
}
