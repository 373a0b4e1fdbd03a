/*
 * Models transports as a sealed hierarchy, so a when over Transport covers every variant without
 * else; every field has a default, so each variant builds from its name alone.
 */
package ru.sybetec.vpn.core.model

import kotlinx.serialization.Serializable

/**
 * Транспортный слой под прокси-протоколом. Каждый транспорт —
 * отдельный подтип со своими полями.
 */
@Serializable
public sealed interface Transport {
    /**
     * A data object because plain TCP carries no settings.
     */
    @Serializable
    public data object Tcp : Transport

    @Serializable
    public data class Ws(
        val path: String = "/",
        val host: String? = null,
    ) : Transport

    @Serializable
    public data class Grpc(
        val serviceName: String = "",
    ) : Transport

    @Serializable
    public data class Http(
        val path: String = "",
        val hosts: List<String> = emptyList(),
    ) : Transport

    /**
     * Same fields and defaults as Ws, yet a separate subtype, so matching and serialization keep
     * them distinct.
     */
    @Serializable
    public data class HttpUpgrade(
        val path: String = "/",
        val host: String? = null,
    ) : Transport

    /** Транспорт XHTTP. [mode] по умолчанию — [XhttpMode.Auto]. */
    @Serializable
    public data class Xhttp(
        val path: String = "/",
        val host: String? = null,
        val mode: XhttpMode = XhttpMode.Auto,
    ) : Transport
}
