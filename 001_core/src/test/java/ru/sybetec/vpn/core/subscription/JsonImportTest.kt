/*
 * Checks that whole Xray and sing-box JSON configs become ProxyNode lists, both through
 * ShareLinkParser.parseAll and through each format's importer. Each test mixes usable and unusable
 * outbounds and compares the full result, which pins names, country codes, defaults and which
 * outbounds are dropped.
 */
package ru.sybetec.vpn.core.subscription

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport

class JsonImportTest {
    @Test
    fun xrayWireguardImportsFirstPeerWithIpv6Endpoint() {
        // The flag in remarks becomes country "FI" and is removed from the name; the bracketed
        // IPv6 endpoint is split into host and port.
        val config = """{"remarks":"🇫🇮 WG","outbounds":[{"protocol":"wireguard","tag":"wg","settings":{"secretKey":"priv",
            "address":["10.0.0.2/32"],"mtu":1420,"peers":[{"endpoint":"[2001:db8::1]:51820","publicKey":"pub"}]}},
            {"protocol":"freedom","tag":"direct"}]}"""
        val wg = ProxyNode.Wireguard("WG", "FI", "2001:db8::1", 51820, "priv", "pub", listOf("10.0.0.2/32"), mtu = 1420)
        // The freedom outbound yields no node.
        assertEquals(listOf<ProxyNode>(wg), ShareLinkParser.parseAll(config))
    }

    @Test
    fun xrayOutboundsAreNamedByRemarksAndTagAndBadOnesDropped() {
        // The top-level array holds two configs; the one with only a log section adds nothing.
        val config = """[{"remarks":"Pack","outbounds":[
            {"protocol":"vless","tag":"a","settings":{"vnext":[{"address":"a.example","port":"443","users":[{"id":"u","flow":null}]}]},
             "streamSettings":{"network":"ws","security":"reality","wsSettings":{"path":"/p","headers":{"Host":"cdn"}},
              "realitySettings":{"serverName":"sni","password":"pk","shortId":"01"}}},
            {"protocol":"trojan","tag":"b","settings":{"servers":[{"address":"b.example","port":443,"password":"pw"}]},
             "streamSettings":{"security":"tls","tlsSettings":{"serverName":"b.sni","alpn":["h2"],"allowInsecure":true}}},
            {"protocol":"vmess","tag":"c","settings":{"vnext":[{"address":"c.example","port":443,"users":[{}]}]}},
            {"protocol":"hysteria","tag":null,"settings":{"address":"h.example","port":443},"streamSettings":{"hysteriaSettings":{"auth":"s"}}},
            {"protocol":"blackhole","tag":"block"}]}, {"log":{}}]"""
        // Names join remarks and tag with " · ", and a null tag leaves "Pack ·". A string port is
        // read as a number and a null flow becomes empty. The reality password becomes the public
        // key, the vmess user with no id is dropped, and hysteria becomes Hysteria2 with an empty
        // Tls.
        assertEquals(listOf(
            ProxyNode.Vless("Pack · a", null, "a.example", 443, "u", "", Transport.Ws("/p", "cdn"), Security.Reality("sni", "pk", "01")),
            ProxyNode.Trojan("Pack · b", null, "b.example", 443, "pw", Transport.Tcp, Security.Tls("b.sni", listOf("h2"), null, true)),
            ProxyNode.Hysteria2("Pack ·", null, "h.example", 443, "s", security = Security.Tls()),
        ), XrayJsonImport.parse(config))
        // Not Xray JSON at all gives null; usable-nothing gives an empty list.
        assertNull(XrayJsonImport.parse("""{"inbounds":[]}"""))
        assertEquals(emptyList<ProxyNode>(), XrayJsonImport.parse("""{"outbounds":[{"protocol":"freedom"}]}"""))
    }

    @Test
    fun singBoxImportsVlessRealityAndRejectsWhatItCannotKeep() {
        // Only the first outbound is kept: trojan without tls, multiplexed vmess, an http
        // transport and shadowsocks with a plugin are all dropped.
        val config = """{"outbounds":[
            {"type":"vless","tag":"🇺🇸 US","server":"us.example","server_port":443,"uuid":"u","packet_encoding":"xudp",
             "tls":{"enabled":true,"server_name":"sni","utls":{"enabled":true,"fingerprint":"firefox"},
             "reality":{"enabled":true,"public_key":"pk","short_id":"01"}}},
            {"type":"trojan","server":"t.example","server_port":443,"password":"no-tls"},
            {"type":"vmess","server":"m.example","server_port":443,"uuid":"u","multiplex":{"enabled":true}},
            {"type":"vless","server":"h.example","server_port":443,"uuid":"u","transport":{"type":"http"}},
            {"type":"shadowsocks","server":"s.example","server_port":8388,"method":"m","password":"pw","plugin":"obfs"},
            {"type":"direct","tag":"direct"}]}"""
        // The flag in the tag becomes the country code and the name keeps only "US"; the utls
        // fingerprint carries over.
        val vless = ProxyNode.Vless("US", "US", "us.example", 443, "u", "", Transport.Tcp, Security.Reality("sni", "pk", "01", fingerprint = "firefox"))
        assertEquals(listOf<ProxyNode>(vless), ShareLinkParser.parseAll(config))
    }

    @Test
    fun singBoxReadsTransportsAndTlsAcrossConfigs() {
        // A single alpn string becomes a one-item list, the empty certificate adds nothing, and a
        // lower-case host header is read.
        val config = """[{"outbounds":[{"type":"trojan","server":"t.example","server_port":443,"password":"pw",
            "tls":{"enabled":true,"server_name":"t.sni","alpn":"h2","certificate":""},
            "transport":{"type":"ws","path":"/ws","headers":{"host":"cdn"}}}]},
            {"outbounds":[{"type":"vmess","tag":"M","server":"m.example","server_port":80,"uuid":"u",
            "transport":{"type":"grpc","service_name":"svc"}}]}]"""
        // With no tag, the server address becomes the name.
        assertEquals(listOf(
            ProxyNode.Trojan("t.example", null, "t.example", 443, "pw", Transport.Ws("/ws", "cdn"), Security.Tls("t.sni", listOf("h2"))),
            ProxyNode.Vmess("M", null, "m.example", 80, "u", transport = Transport.Grpc("svc")),
        ), SingBoxJsonImport.parse(config))
        // An Xray config has no typed outbounds, so it is not sing-box.
        assertNull(SingBoxJsonImport.parse("""{"outbounds":[{"protocol":"vless"}]}"""))
    }
}
