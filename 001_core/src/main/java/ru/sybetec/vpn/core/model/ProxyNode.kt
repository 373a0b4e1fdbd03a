package ru.sybetec.vpn.core.model

import kotlinx.serialization.Serializable
import ru.sybetec.vpn.core.subscription.TrustTunnelEndpoint

@Serializable
sealed interface ProxyNode {
    val name: String
    /**
     * Every variant defaults this to null; nothing in this type derives it from the server or
     * name.
     */
    val countryCode: String?
    val server: String
    /**
     * TrustTunnel computes server and port from its endpoint on each access, and stores neither.
     */
    val port: Int
    
    /**
     * With no arguments beyond the required ones, Vless is plain TCP with Security.None and an
     * empty flow.
     */
    @Serializable
    data class Vless(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val flow: String = "",
        val transport: Transport = Transport.Tcp,
        val security: Security = Security.None
    ) : ProxyNode
    
    @Serializable
    data class Vmess(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String,
        override val port: Int,
        val uuid: String,
        val alterId: Int = 0,
        val encryption: String = "auto",
        val transport: Transport = Transport.Tcp,
        val security: Security = Security.None
    ) : ProxyNode
    
    /**
     * Unlike Vless and Vmess, Trojan defaults its security to Security.Tls() rather than
     * Security.None.
     */
    @Serializable
    data class Trojan(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String,
        override val port: Int,
        val password: String,
        val transport: Transport = Transport.Tcp,
        val security: Security = Security.Tls()
    ) : ProxyNode
    
    /**
     * Shadowsocks has no transport property, so transportOrTcp reports Transport.Tcp for it.
     */
    @Serializable
    data class Shadowsocks(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String,
        override val port: Int,
        val method: String,
        val password: String,
        val plugin: String = "",
        val pluginOptions: String = ""
    ) : ProxyNode

    /**
     * portRange, the obfs fields and hopInterval are plain strings that this class never parses;
     * hopInterval defaults to "20s".
     */
    @Serializable
    data class Hysteria2(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String,
        override val port: Int,
        val password: String,
        val portRange: String = "",
        val obfsType: String = "",
        val obfsPassword: String = "",
        val hopInterval: String = "20s",
        val security: Security = Security.Tls()
    ) : ProxyNode
    
    /**
     * Wireguard node. localAddresses are the addresses assigned to the local
     * peer, peerPublicKey is the remote's public key.
     */
    @Serializable
    data class Wireguard(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String,
        override val port: Int,
        val privateKey: String,
        val peerPublicKey: String,
        val localAddresses: List<String> = emptyList(),
        val preSharedKey: String = "",
        val mtu: Int = 1408,
    ) : ProxyNode

    /**
     * TrustTunnel node. [server] and [port] are taken from the first
     * address of the [endpoint] ("host:port", host possibly in brackets).
     */
    @Serializable
    data class TrustTunnel(
        override val name: String,
        override val countryCode: String? = null,
        val endpoint: TrustTunnelEndpoint,
    ) : ProxyNode {
        /**
         * For "[2001:db8::1]:443", substringBeforeLast(':') gives "[2001:db8::1]" and the prefix
         * and suffix removal leave "2001:db8::1". Splitting at the last colon keeps IPv6 colons in
         * the host. first() throws if addresses is empty.
         */
        override val server: String
            get() = endpoint.addresses.first().substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        /**
         * "host:443" yields 443. A bare "host" has no colon, so substringAfterLast returns "host"
         * and toInt() throws NumberFormatException.
         */
        override val port: Int
            get() = endpoint.addresses.first().substringAfterLast(':').toInt()
    }

    /**
     * Plain SOCKS5 outbound (no auth by default, server defaults to loopback).
     */
    @Serializable
    data class Socks(
        override val name: String,
        override val countryCode: String? = null,
        override val server: String = "127.0.0.1",
        override val port: Int,
        val username: String = "",
        val password: String = "",
    ) : ProxyNode
}

/**
 * The when has no else branch, so a new ProxyNode subtype will not compile until it is given a
 * label here.
 */
val ProxyNode.protocolName: String
    get() = when (this) {
        is ProxyNode.Vless -> "VLESS"
        is ProxyNode.Vmess -> "VMess"
        is ProxyNode.Trojan -> "Trojan"
        is ProxyNode.Shadowsocks -> "Shadowsocks"
        is ProxyNode.Hysteria2 -> "Hysteria2"
        is ProxyNode.Wireguard -> "WireGuard"
        is ProxyNode.TrustTunnel -> "TrustTunnel"
        is ProxyNode.Socks -> "SOCKS5"
    }

/**
 * Only Vless, Vmess and Trojan carry a transport. The else branch gives Transport.Tcp for
 * Hysteria2, Wireguard and every other variant, including any added later.
 */
val ProxyNode.transportOrTcp: Transport
    get() = when (this) {
        is ProxyNode.Vless -> transport
        is ProxyNode.Vmess -> transport
        is ProxyNode.Trojan -> transport
        else -> Transport.Tcp
    }
