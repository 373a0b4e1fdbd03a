package ru.sybetec.vpn.desktop

import java.net.NetworkInterface
import java.util.Collections
import ru.sybetec.vpn.ui.latency.PhysicalInterfaces

/**
 * Names of physical interfaces that are up and not loopback, highest
 * [PhysicalInterfaces.rank] first; empty on failure.
 */
object MacPhysicalInterface {
    fun candidates(): List<String> =
        runCatching {
            // A null enumeration gives no candidates; a SocketException from isUp empties the
            // whole list.
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                .filter { iface ->
                    PhysicalInterfaces.rank(iface.name) > 0 && iface.isUp && !iface.isLoopback
                }
                .sortedByDescending { PhysicalInterfaces.rank(it.name) }
                .map { it.name }
        }.getOrDefault(emptyList())
}
