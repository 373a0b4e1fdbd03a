/*
 * Wraps the tunnel controller as a no-argument function that reads its current traffic counters,
 * possibly null.
 */
package ru.sybetec.vpn.ui

import ru.sybetec.vpn.ui.platform.TrafficCounters
import ru.sybetec.vpn.ui.platform.TunnelController

internal class TrafficCountersProvider(private val tunnel: TunnelController) : () -> TrafficCounters? {
    override fun invoke(): TrafficCounters? = tunnel.trafficCounters()
}
