package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.core.config.AppleStartupReport

/** The App Store build's VPN session: a thin wrapper over the packet tunnel extension's manager. */
interface AppStoreTunnelSession {
    val available: Boolean
    /**
     * Failures come back in the Result instead of being thrown.
     */
    fun install(providerJson: String?): Result<Unit>

    /** True when the extension already holds a saved profile to connect with. */
    fun hasConfiguration(): Boolean

    fun start(): Result<Unit>

    /**
     * Unlike start, stop reports no result, so callers can't tell whether it took effect.
     */
    fun stop()

    /** Whether the tunnel reconnects on its own. False if a controller doesn't expose it. */
    fun reconnectEnabled(): Boolean = false

    /** The current tunnel status code. */
    fun status(): Int

    /** The engine's startup report from the extension's side, if there is one. */
    fun startupReport(): AppleStartupReport?

    /** The reason the tunnel last dropped. Null when there is none. */
    fun lastDisconnectError(): String?

    /** When this connection went up (epoch millis). Null before that. */
    fun connectedSinceMillis(): Long?

    /** Bytes sent or received over this session. */
    fun bytes(sent: Boolean): Long?

    /** Kill switch state for the tunnel profile. Null if a controller doesn't expose it. */
    fun killSwitchEnabled(): Boolean? = null

    /** Turns the kill switch on or off for the tunnel profile. */
    fun setKillSwitch(enabled: Boolean): Result<Unit> = Result.success(Unit)

    /** Whether the kill switch is currently blocking traffic. */
    fun killSwitchBlocking(): Boolean = false
}
