/*
 * Defines a fixed set of 24 by 24 outline icons, each drawn as one stroked path with no fill. The
 * private `stroked` helper sets the size, viewport and stroke style. Each field of `SybetecIcons`
 * calls it once with its own path commands, so all icons share the same 1.9-unit line and round
 * caps and joins.
 */
package ru.sybetec.vpn.design.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The viewport and the size are both 24, so one path unit equals one dp when the icon is shown at
 * its natural size.
 */
private fun stroked(name: String, width: Float = 1.9f, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        path(
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = block,
        )
    }.build()

/**
 * Placeholder art: each icon is one plain shape, distinct per name, not a drawn pictogram.
 */
object SybetecIcons {
    val apps: ImageVector = stroked("apps") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() }
    // The path is left open, so its two ends show the round caps.
    val back: ImageVector = stroked("back") { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
    val clipboard: ImageVector = stroked("clipboard") { moveTo(7f, 4f); lineTo(17f, 4f); lineTo(17f, 20f); lineTo(7f, 20f); close() }
    val external: ImageVector = stroked("external") { moveTo(5f, 19f); lineTo(19f, 5f) }
    val home: ImageVector = stroked("home") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() }
    // Two half-circle arcs of radius 8, from (4,12) to (20,12) and back again, make a full circle
    // centred at (12,12). A single arcTo cannot do this, because its start and end points would
    // coincide.
    val info: ImageVector = stroked("info") { moveTo(4f, 12f); arcTo(8f, 8f, 0f, true, true, 20f, 12f); arcTo(8f, 8f, 0f, true, true, 4f, 12f) }
    val key: ImageVector = stroked("key") { moveTo(12f, 4f); lineTo(20f, 12f); lineTo(12f, 20f); lineTo(4f, 12f); close() }
    val logs: ImageVector = stroked("logs") { moveTo(4f, 12f); lineTo(20f, 12f) }
    // This is the same two-arc circle as info, with radius 3 around (12,12).
    val more: ImageVector = stroked("more") { moveTo(9f, 12f); arcTo(3f, 3f, 0f, true, true, 15f, 12f); arcTo(3f, 3f, 0f, true, true, 9f, 12f) }
    // The second moveTo starts a new subpath, so the two bars cross without a joined corner.
    val plus: ImageVector = stroked("plus") { moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f) }
    val power: ImageVector = stroked("power") { moveTo(12f, 4f); lineTo(12f, 20f) }
    // One large clockwise arc of radius 8, from the top point (12,4) to the left point (4,12),
    // sweeps three quarters of a circle and leaves the upper-left quarter open.
    val refresh: ImageVector = stroked("refresh") { moveTo(12f, 4f); arcTo(8f, 8f, 0f, true, true, 4f, 12f) }
    val route: ImageVector = stroked("route") { moveTo(4f, 17f); lineTo(9f, 7f); lineTo(15f, 17f); lineTo(20f, 7f) }
    val servers: ImageVector = stroked("servers") { moveTo(4f, 8f); lineTo(20f, 8f); lineTo(20f, 16f); lineTo(4f, 16f); close() }
    val settings: ImageVector = stroked("settings") { moveTo(8f, 5f); lineTo(16f, 5f); lineTo(20f, 12f); lineTo(16f, 19f); lineTo(8f, 19f); lineTo(4f, 12f); close() }
    val shield: ImageVector = stroked("shield") { moveTo(4f, 5f); lineTo(20f, 5f); lineTo(12f, 20f); close() }
}
