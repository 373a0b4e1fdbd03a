/*
 * Checks that ShareLinkParser turns a single share link of each supported scheme into a ProxyNode,
 * and that parseAll reads a whole subscription body. Each test compares against a fully built
 * expected node, so the asserts also fix the defaults. A missing name falls back to the server
 * host, and a leading flag emoji becomes the country code and is removed from the name. Links
 * missing a required part give null. parseAll is run on both base64 and plain text and must give
 * the same nodes.
 */
package ru.sybetec.vpn.core.subscription

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.XhttpMode

class ShareLinkParserTest {
    /**
     * Standard alphabet with padding; the parseAll test also wraps this output across lines.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun vlessRealityTakesKeyFlowAndPercentEncodedFlag() {
        // The fragment is a percent-encoded flag, an encoded space and Berlin, and it is expected
        // to give country DE and name Berlin. The one Reality field the link leaves unset is
        // expected as an empty string.
        assertEquals(
            ProxyNode.Vless("Berlin", "DE", "nl.example", 443, "u", "xtls-rprx-vision", Transport.Tcp,
                Security.Reality("sni.example", "KEY", "ab", "", "firefox")),
            ShareLinkParser.parse("vless://u@nl.example:443?security=reality&pbk=KEY&sid=ab&sni=sni.example&fp=firefox" +
                "&flow=xtls-rprx-vision&type=tcp#%F0%9F%87%A9%F0%9F%87%AA%20Berlin"),
        )
        // A literal flag beside an escape keeps its surrogate pairs.
        assertEquals("DE" to "Berlin", ShareLinkParser.parse("vless://u@nl.example:443#\uD83C\uDDE9\uD83C\uDDEA%20Berlin")!!.let { it.countryCode to it.name })
        // A REALITY link without a public key is unusable.
        assertNull(ShareLinkParser.parse("vless://u@nl.example:443?security=reality&sid=ab#x"))
    }

    @Test
    fun vlessTransportsAreReadFromTypeAndQuicIsRejected() {
        val base = "vless://u@h.example:443?security=tls&"
        // The entries differ only after the shared prefix. Since security=tls comes without sni,
        // serverName is expected to be the link's host. host=a,%20b shows that http hosts are
        // split on commas and trimmed, and httpupgrade without host gives a null host.
        mapOf(
            "type=ws&path=%2Fws&host=cdn" to Transport.Ws("/ws", "cdn"),
            "type=grpc&serviceName=svc" to Transport.Grpc("svc"),
            "type=http&path=/h&host=a,%20b" to Transport.Http("/h", listOf("a", "b")),
            "type=httpupgrade&path=/u" to Transport.HttpUpgrade("/u", null),
            "type=xhttp&path=/x&host=x&mode=stream-one" to Transport.Xhttp("/x", "x", XhttpMode.StreamOne),
        ).forEach { (query, transport) ->
            val node = ShareLinkParser.parse(base + query) as ProxyNode.Vless
            // The query doubles as the assert message, so a failing entry names itself.
            assertEquals(transport, node.transport, query)
            assertEquals(Security.Tls(serverName = "h.example"), node.security)
        }
        // An unsupported transport rejects the whole link instead of falling back to tcp.
        assertNull(ShareLinkParser.parse(base + "type=quic"))
    }

    @Test
    fun vmessIsBase64JsonNamedByPs() {
        // port arrives as a JSON number and aid as a string; both must end up as ints.
        val body = """{"v":"2","ps":"🇳🇱 Amsterdam","add":"vm.example","port":8443,"id":"u","aid":"0",
            "scy":"aes-128-gcm","net":"ws","path":"/vm","host":"h","tls":"tls","sni":"s"}"""
        assertEquals(
            ProxyNode.Vmess("Amsterdam", "NL", "vm.example", 8443, "u", 0, "aes-128-gcm", Transport.Ws("/vm", "h"), Security.Tls("s")),
            ShareLinkParser.parse("vmess://" + b64(body)),
        )
        // Minimal body: port is a string and there is no ps, so the name falls back to the
        // address, the country is null and the other fields keep the ProxyNode defaults.
        assertEquals(
            ProxyNode.Vmess("vm.example", null, "vm.example", 80, "u"),
            ShareLinkParser.parse("vmess://" + b64("""{"add":"vm.example","port":"80","id":"u"}""")),
        )
    }

    @Test
    fun trojanDefaultsToTlsWithPercentDecodedPassword() {
        // The link has no security parameter, yet the expected node has Tls. alpn is split on
        // commas, allowInsecure=1 becomes the last Tls argument, and %40 in the user info decodes
        // to @ in the password.
        assertEquals(
            ProxyNode.Trojan("T1", null, "t.example", 443, "pa@ss", security = Security.Tls("sni.t", listOf("h2", "http/1.1"), null, true)),
            ShareLinkParser.parse("trojan://pa%40ss@t.example:443?sni=sni.t&alpn=h2,http/1.1&allowInsecure=1#T1"),
        )
    }

    @Test
    fun shadowsocksAcceptsBase64AndCleartextUserInfo() {
        // The decoded user info splits at its first colon only, so the password keeps its own
        // colon.
        assertEquals(
            ProxyNode.Shadowsocks("SS", null, "ss.example", 8388, "aes-256-gcm", "pa:ss"),
            ShareLinkParser.parse("ss://${b64("aes-256-gcm:pa:ss")}@ss.example:8388#SS"),
        )
        assertEquals(
            ProxyNode.Shadowsocks("ss.example", null, "ss.example", 8388, "chacha20-ietf-poly1305", "secret"),
            ShareLinkParser.parse("ss://chacha20-ietf-poly1305:secret@ss.example:8388"),
        )
        // Base64 user info with no colon has no method/password split, so the link is dropped.
        assertNull(ShareLinkParser.parse("ss://${b64("aes-256-gcm")}@ss.example:8388"))
    }

    @Test
    fun hysteria2KeepsPortRangeAndObfs() {
        // The port part holds a comma-separated hop list. Its first number becomes the port and
        // the whole string is kept as given.
        assertEquals(
            ProxyNode.Hysteria2("HY", null, "hy.example", 443, "pw", "443,20000-30000", "salamander", "op", "30s", Security.Tls("hy.sni")),
            ShareLinkParser.parse("hy2://pw@hy.example:443,20000-30000?obfs=salamander&obfs-password=op&hop-interval=30s&sni=hy.sni#HY"),
        )
    }

    @Test
    fun parseAllDecodesBase64ListSkippingBadLinesAndNotices() {
        // Of these seven lines only A and D survive. The others are dropped: text that is no link,
        // a vless link with an empty user, a comment, and two notice entries, one with an all-zero
        // address and one on port 404.
        val list = listOf(
            "vless://u@a.example:443#A", "not-a-link", "vless://@b.example:443#no-uuid", "# comment",
            "trojan://pw@0.0.0.0:443#notice", "trojan://pw@c.example:404#notice", "ss://aes-128-gcm:pw@d.example:8388#D",
        ).joinToString("\n")
        // Wraps the base64 at 60 characters, so the decoder has to tolerate line breaks inside it.
        val nodes = ShareLinkParser.parseAll(b64(list).chunked(60).joinToString("\n"))
        assertEquals(listOf("A", "D"), nodes.map { it.name })
        // The same list in plain text must give identical nodes, so base64 detection is the only
        // difference.
        assertEquals(nodes, ShareLinkParser.parseAll(list))
    }
}
