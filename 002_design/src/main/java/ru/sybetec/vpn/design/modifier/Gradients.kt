/*
 * Card-painting helpers: an angled linear gradient sized to fit a box, and an alpha setter.
 */
package ru.sybetec.vpn.design.modifier

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

fun linearGradientAt(angleDeg: Float, colors: List<Color>, size: Size): Brush {
    if (size.width <= 0f || size.height <= 0f) return Brush.linearGradient(colors)
    
    // Subtracting 90 makes 0° point up and 90° point right; at 90°, dx is 1 and dy is 0.
    val rad = ((angleDeg - 90f) * PI / 180.0).toFloat()
    
    val center = Offset(size.width / 2f, size.height / 2f)
    
    val dx = cos(rad)
    val dy = sin(rad)
    
    // This is the box's extent along the direction, so a 100×50 box at 90° runs from (0,25) to
    // (100,25).
    val projection = abs(size.width * dx) + abs(size.height * dy)
    val halfLength = projection / 2f
    
    val start = Offset(
        x = center.x - dx * halfLength,
        y = center.y - dy * halfLength
    )
    val end = Offset(
        x = center.x + dx * halfLength,
        y = center.y + dy * halfLength
    )
    
    return Brush.linearGradient(colors = colors, start = start, end = end)
}

/**
 * This replaces alpha rather than scaling it, so mix(45) gives 0.45.
 */
fun Color.mix(percent: Int): Color = copy(alpha = percent / 100f)
