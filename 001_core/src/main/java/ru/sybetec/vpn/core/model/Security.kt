/*
 * Models the encryption layer over a transport as a closed set of serializable cases, so code that
 * writes engine configs can handle each case exhaustively.
 */
package ru.sybetec.vpn.core.model

import kotlinx.serialization.Serializable

/**
 * Слой шифрования поверх транспорта: без него, TLS или REALITY.
 */
@Serializable
public sealed interface Security {
    @Serializable
    public data object None : Security

    /** [fingerprint] null leaves the TLS client hello to the engine. */
    @Serializable
    public data class Tls(
        val serverName: String? = null,
        val alpn: List<String> = emptyList(),
        val fingerprint: String? = null,
        val allowInsecure: Boolean = false,
    ) : Security

    /**
     * Unlike Tls, the fingerprint always has a value here and publicKey must be given; shortId and
     * spiderX default to empty text.
     */
    @Serializable
    public data class Reality(
        val serverName: String? = null,
        val publicKey: String,
        val shortId: String = "",
        val spiderX: String = "",
        val fingerprint: String = "chrome",
    ) : Security
}
