/*
 * Measures latency to host and port by passing a TCP probe with the given timeout to the platform
 * services.
 */
package ru.sybetec.vpn.ui

internal suspend fun probeLatency(platform: ru.sybetec.vpn.ui.platform.PlatformServices, host: String, port: Int, timeout: Int): ru.sybetec.vpn.ui.latency.TcpProbeResult =
    platform.probeTcp(host, port, timeout)
