package ru.sybetec.vpn.design.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable

/**
 * Timing primitives for motion: one shared [easing] curve, a short duration for
 * micro-interactions and a longer one for entrances.
 */
@Immutable
object SybetecMotion {

    /** Ease-out curve shared by all tweens. */
    val easing: Easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

    /** Micro-interaction (press, hover, toggle). */
    const val INTERACTION_MS: Int = 320

    /** Screen entrance / meaningful state change. */
    const val ENTRANCE_MS: Int = 800

    /**
     * Generic so one spec can animate any value type.
     */
    fun <T> interaction(): TweenSpec<T> = tween(durationMillis = INTERACTION_MS, easing = easing)

    /**
     * delayMs postpones the start, so the animation ends at delayMs + 800 ms, e.g. at 1000 ms for
     * a 200 ms delay.
     */
    fun <T> entrance(delayMs: Int = 0): TweenSpec<T> =
        tween(durationMillis = ENTRANCE_MS, delayMillis = delayMs, easing = easing)
}
