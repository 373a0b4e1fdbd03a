package ru.sybetec.vpn.design.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.dp

/**
 * Geometry. [chip] and [input] for small controls, [card] for cards, [frame] for
 * larger surfaces and [pill] for capsule buttons.
 */
@Immutable
data class SybetecShapes(
    val card: RoundedCornerShape = RoundedCornerShape(20.dp),
    val input: RoundedCornerShape = RoundedCornerShape(16.dp),
    val chip: RoundedCornerShape = RoundedCornerShape(12.dp),
    val frame: RoundedCornerShape = RoundedCornerShape(24.dp),
    val pill: RoundedCornerShape = CircleShape,
)
