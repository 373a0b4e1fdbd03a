/*
 * Server latency states; the sealed interface makes a `when` over them exhaustive, and only Millis
 * carries a number.
 */
package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/** Состояние задержки сервера. */
@Immutable
sealed interface LatencyUi {
    data object Measuring : LatencyUi

    data class Millis(val value: Long) : LatencyUi

    data object UdpOnly : LatencyUi

    data object NoAnswer : LatencyUi
}
