package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.ui.latency.TcpProbeResult
import java.io.IOException
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.StandardProtocolFamily
import java.nio.channels.SocketChannel

/**
 * Per-physical-interface TCP handshake timing through the JDK's own
 * socket.
 *
 * Each socket is bound to a physical interface index with
 * `IP_BOUND_IF`/`IPV6_BOUND_IF` before it connects, so the kernel routes
 * the handshake through that interface. The options are set through
 * JDK-internal members reached by reflection; when they cannot be
 * reached, [canBind] is false.
 */
object MacTcpLatency {

    /**
     * The JDK method that performs `setsockopt()` (`(FileDescriptor,
     * boolean preferIPv6, int level, int opt, int arg, boolean isIPv6)`),
     * found by NAME rather than signature.
     */
    private val bindOption: Method? by lazy { accessibleMethod("sun.nio.ch.Net", "setIntOption0") }

    /**
     * NIO channels do not expose their descriptor publicly; `getFD()`
     * returns the file descriptor of the channel's underlying socket.
     */
    private val channelFd: Method? by lazy { accessibleMethod("sun.nio.ch.SocketChannelImpl", "getFD") }

    /** Whether both the setsockopt accessor and the descriptor accessor resolve. */
    fun canBind(): Boolean = bindOption != null && channelFd != null

    /** Availability of everything the scoped path needs: own sockets plus the handmade resolver. */
    fun canProbe(): Boolean = canBind() && MacNetworkDns.available

    /**
     * Tries the candidate physical interfaces in order and returns the
     * first successful handshake, or the last failure when none succeeds.
     */
    fun probe(host: String, port: Int, timeoutMs: Int): TcpProbeResult =
        measure(host, port, timeoutMs, MacPhysicalInterface.candidates())

    /**
     * Single scoped handshake on the given interface, or null when it did
     * not succeed. Implemented on the probe's own resolve/connect path.
     */
    fun handshakeMs(host: String, port: Int, timeoutMs: Int, interfaceName: String?): Long? =
        (measure(host, port, timeoutMs, listOf(interfaceName)) as? TcpProbeResult.Success)?.millis

    private fun measure(
        host: String,
        port: Int,
        timeoutMs: Int,
        interfaces: List<String?>,
    ): TcpProbeResult {
        // A port outside 1..65535 or a non-positive timeout fails before any route is tried.
        if (port !in 1..65535 || timeoutMs <= 0) return TcpProbeResult.Failure.InvalidEndpoint
        // Brackets are stripped so "[::1]" parses as the literal "::1"; blank input is rejected.
        val target = host.trim().removePrefix("[").removeSuffix("]")
            .ifEmpty { return TcpProbeResult.Failure.InvalidEndpoint }
        // NoNetwork stays only while no route produced a result; an empty
        // resolution turns it into Dns, a failed connect replaces it.
        var reported: TcpProbeResult.Failure = TcpProbeResult.Failure.NoNetwork
        val overallStart = System.nanoTime()
        for (at in interfaces.indices) {
            val interfaceName = interfaces[at]
            val netInterface = interfaceName?.let { NetworkInterface.getByName(it) }
            // A null name means the unbound default route; a named interface that no longer exists
            // is skipped.
            if (interfaceName != null && netInterface == null) continue
            // With 3000 ms and three routes, the first gets 1000 ms; if it gives up after 400 ms,
            // the next two share 2600 ms, 1300 each.
            val remaining = timeoutMs - elapsedMs(overallStart)
            if (remaining <= 0) break
            // Split the REMAINING time across the routes still to probe:
            // finishing early gives the next route a larger share.
            val routeTimeout = (remaining / (interfaces.size - at)).coerceAtLeast(1).toInt()
            val routeStart = System.nanoTime()
            // An IP literal needs no resolution; an unbound route uses the
            // system resolver, a bound one the handmade resolver pinned to
            // this interface.
            val literal = literalAddress(target)
            val addresses = when {
                literal != null -> listOf(literal)
                netInterface == null ->
                    runCatching { InetAddress.getAllByName(target).distinct() }.getOrDefault(emptyList())
                else -> {
                    val usable = netInterface.inetAddresses.asSequence()
                        .filter { !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isLinkLocalAddress }
                        .toList()
                    // An interface with no routable address is skipped without changing the
                    // reported failure.
                    if (usable.isEmpty()) continue
                    // Only the families the interface has are queried, and resolution gets half
                    // the route budget so handshakes keep the rest.
                    MacNetworkDns.resolve(
                        target,
                        netInterface.index,
                        usable.any { it is Inet4Address },
                        usable.any { it !is Inet4Address },
                        (routeTimeout / 2).coerceAtLeast(1),
                    )
                }
            }
            // Dns only replaces NoNetwork, so an earlier connect failure is not masked by a later
            // empty resolution.
            if (addresses.isEmpty() && reported == TcpProbeResult.Failure.NoNetwork) {
                reported = TcpProbeResult.Failure.Dns
            }
            // One handshake per resolved address, the route's remaining
            // budget split across the addresses still to attempt.
            for (addressAt in addresses.indices) {
                val address = addresses[addressAt]
                val attemptTimeout = routeTimeout - elapsedMs(routeStart)
                // Running out of route budget counts as a timeout even if no address was
                // attempted.
                if (attemptTimeout <= 0) {
                    reported = TcpProbeResult.Failure.Timeout
                    break
                }
                // With 900 ms left and three addresses, this one gets 300 ms; unused time carries
                // to the rest.
                val budget = (attemptTimeout / (addresses.size - addressAt)).coerceAtLeast(1).toInt()
                // The first success ends the whole probe; later addresses and routes are not
                // tried.
                when (val result = connectMs(address, port, netInterface?.index, budget)) {
                    is TcpProbeResult.Success -> return result
                    is TcpProbeResult.Failure -> reported = result
                }
            }
        }
        // The failure from the last route that produced one.
        return reported
    }

    /**
     * Stream handshake through the JDK's own SocketChannel, bound to the
     * given interface index when one is passed.
     */
    private fun connectMs(address: InetAddress, port: Int, interfaceIndex: Int?, timeoutMs: Int): TcpProbeResult {
        // The channel family must match the address family, and it also picks the option level in
        // bindInterface.
        val ipv4 = address is Inet4Address
        val family = if (ipv4) StandardProtocolFamily.INET else StandardProtocolFamily.INET6
        return try {
            SocketChannel.open(family).use { channel ->
                // No interface means an unbound socket.
                if (interfaceIndex != null && !bindInterface(channel, interfaceIndex, ipv4)) {
                    // An unbound connect would take whatever route is
                    // default, so a failed bind is reported instead.
                    TcpProbeResult.Failure.Socket
                } else {
                    // Timing starts after the bind so only the handshake is measured.
                    val started = System.nanoTime()
                    channel.socket().connect(InetSocketAddress(address, port), timeoutMs)
                    TcpProbeResult.Success(elapsedMs(started))
                }
            }
        } catch (_: SocketTimeoutException) {
            // SocketTimeoutException extends IOException, so it must be caught first to stay
            // distinct.
            TcpProbeResult.Failure.Timeout
        } catch (_: IOException) {
            TcpProbeResult.Failure.Connection
        }
    }

    /**
     * Parses an IPv4 or IPv6 literal, or returns null for anything that
     * does not look like one.
     */
    private fun literalAddress(target: String): InetAddress? {
        // Any colon marks an IPv6 candidate.
        val isLiteral = target.matches(Regex("""\d{1,3}(?:\.\d{1,3}){3}""")) || target.contains(':')
        if (!isLiteral) return null
        // The family check rejects a parsed address whose family does not
        // match the literal's form.
        val parsed = runCatching { InetAddress.getByName(target) }.getOrNull() ?: return null
        val isV4 = target.matches(Regex("""\d{1,3}(?:\.\d{1,3}){3}"""))
        return parsed.takeIf { it is Inet4Address == isV4 }
    }

    /**
     * nanoTime is monotonic; integer division truncates, so 1.9 ms reads as 1.
     */
    private fun elapsedMs(startedNanos: Long): Long = (System.nanoTime() - startedNanos) / 1_000_000

    /**
     * Binds the channel to an interface index BEFORE connect(2). IPv6 has
     * its own level and option.
     */
    private fun bindInterface(channel: SocketChannel, index: Int, ipv4: Boolean): Boolean =
        runCatching {
            // The !! rely on canBind; any failure, including a null accessor, is caught and
            // returns false.
            val fd = channelFd!!.invoke(channel)
            // A null receiver because setIntOption0 is static.
            bindOption!!.invoke(
                null,
                fd,
                false,
                if (ipv4) IPPROTO_IP else IPPROTO_IPV6,
                if (ipv4) IP_BOUND_IF else IPV6_BOUND_IF,
                index,
                !ipv4,
            )
        }.isSuccess

    /**
     * Whether a connect to the loopback address fails from a socket bound
     * to the named interface, i.e. whether the binding takes effect.
     */
    fun pinnedLoopbackRejected(interfaceName: String, port: Int): Boolean {
        val interfaceIndex = NetworkInterface.getByName(interfaceName)?.index ?: return false
        // getIndex returns -1 when the index is unknown.
        if (interfaceIndex <= 0 || !canBind()) return false
        return SocketChannel.open(StandardProtocolFamily.INET).use { channel ->
            bindInterface(channel, interfaceIndex, ipv4 = true) &&
                runCatching {
                    // Any exception within 1000 ms counts as rejected.
                    channel.socket().connect(InetSocketAddress("127.0.0.1", port), 1000)
                }.isFailure
        }
    }

    /**
     * Resolves a JDK member by name only and makes it accessible; any
     * failure yields null, which leaves [canBind] false.
     */
    private fun accessibleMethod(type: String, name: String): Method? = runCatching {
        // An unknown class throws here, so accessibleMethod returns null.
        val owner = Class.forName(type)
        // Look for the name in the public methods first, fall back to the
        // declared methods second.
        owner.methods.firstOrNull { it.name == name }
            ?: owner.declaredMethods.first { it.name == name }
    }.mapCatching { found ->
        found.also { it.isAccessible = true }
    }.getOrNull()
}

/**
 * Protocol number for IPv4 options.
 */
private const val IPPROTO_IP = 0

/**
 * Protocol number for IPv6 options.
 */
private const val IPPROTO_IPV6 = 41

/** XNU `IP_BOUND_IF` / `IPV6_BOUND_IF` socket option numbers. */
private const val IP_BOUND_IF = 25

private const val IPV6_BOUND_IF = 125
