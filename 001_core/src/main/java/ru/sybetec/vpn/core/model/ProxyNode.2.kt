package ru.sybetec.vpn.core.model

/**
 * The when has no else branch, so each new ProxyNode subtype needs a display name here.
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
 * Only Vless, Vmess and Trojan carry a transport; all others report Tcp.
 */
val ProxyNode.transportOrTcp: Transport
    get() = when (this) {
        is ProxyNode.Vless -> transport
        is ProxyNode.Vmess -> transport
        is ProxyNode.Trojan -> transport
        else -> Transport.Tcp
    }
