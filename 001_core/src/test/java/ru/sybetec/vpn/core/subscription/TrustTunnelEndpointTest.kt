package ru.sybetec.vpn.core.subscription

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import ru.sybetec.vpn.core.model.ProxyNode

class TrustTunnelEndpointTest {
    /** Varint with the length in the top two bits of the first byte: one byte below 64, else two. */
    private fun varint(value: Int): ByteArray =
        if (value < 64) byteArrayOf(value.toByte()) else byteArrayOf((0x40 or (value shr 8)).toByte(), value.toByte())

    private fun record(tag: Int, value: ByteArray) = varint(tag) + varint(value.size) + value
    private fun record(tag: Int, value: String) = record(tag, value.encodeToByteArray())
    /**
     * Records are concatenated in the order given.
     */
    private fun link(vararg records: ByteArray) =
        "tt://?" + Base64.getUrlEncoder().withoutPadding().encodeToString(records.reduce(ByteArray::plus))

    /**
     * The records every link here needs; dropping the last one makes the link invalid, as the
     * no-password case shows.
     */
    private val required = arrayOf(
        record(1, "vpn.example"), record(2, "1.2.3.4:443"), record(5, "user"), record(6, "pa\"ss"),
    )

    @Test
    fun decodesEveryRecordAndRepeatedAddresses() {
        // This record holds a nested list, with a length varint before each text entry.
        val dns = record(13, varint(3) + "1.1".encodeToByteArray() + varint(13) + "tls://9.9.9.9".encodeToByteArray())
        val link = link(
            record(0, byteArrayOf(1)), record(2, "[2001:db8::1]:8443"), *required, record(3, "sni.example"), record(4, byteArrayOf(0)),
            record(7, byteArrayOf(1)), record(9, byteArrayOf(2)), record(10, byteArrayOf(1)), record(11, "abcd"), record(12, "🇩🇪 Berlin"), dns,
        )
        val endpoint = TrustTunnelEndpoint.parseDeepLink(link)
        assertEquals(
            TrustTunnelEndpoint(
                "vpn.example", listOf("[2001:db8::1]:8443", "1.2.3.4:443"), "user", "pa\"ss", "🇩🇪 Berlin", "sni.example",
                hasIpv6 = false, skipVerification = true, upstreamProtocol = "http3", antiDpi = true, clientRandom = "abcd",
                dnsUpstreams = listOf("1.1", "tls://9.9.9.9"),
            ),
            endpoint,
        )
        // The password must not appear in toString output.
        assertFalse("pa\"ss" in endpoint.toString())
        // As a share link it becomes a node named by the flag, at the first address.
        val node = ShareLinkParser.parse(link) as ProxyNode.TrustTunnel
        // The bracketed IPv6 address loses its brackets as server, and the port is read after the
        // closing bracket.
        assertEquals(listOf("Berlin", "DE", "2001:db8::1", "8443"), listOf(node.name, node.countryCode, node.server, node.port.toString()))
        val plain = ShareLinkParser.parse(link(*required)) as ProxyNode.TrustTunnel
        // Without a name record the hostname names the node, and without record 9 the upstream
        // protocol is http2.
        assertEquals("vpn.example" to "http2", plain.name to plain.endpoint.upstreamProtocol)
    }

    @Test
    fun derCertificatesBecomePemBlocks() {
        // Two back-to-back DER values, the second with a long-form length byte; the certificate
        // record holds them joined, and each must come out as its own PEM block.
        val first = byteArrayOf(0x30, 3, 1, 2, 3)
        val second = byteArrayOf(0x30, 0x81.toByte(), 1, 9)
        val pem = TrustTunnelEndpoint.parseDeepLink(link(*required, record(8, first + second)))!!.certificatePem
        val body = listOf(first, second).joinToString("") {
            "-----BEGIN CERTIFICATE-----\n${Base64.getEncoder().encodeToString(it)}\n-----END CERTIFICATE-----\n"
        }
        assertEquals(body, pem)
        // A blob that does not start as a DER SEQUENCE makes the whole link invalid, not just the
        // certificate.
        assertNull(TrustTunnelEndpoint.parseDeepLink(link(*required, record(8, byteArrayOf(0x31, 1, 0)))))
    }

    @Test
    fun rejectsWhatItCannotReadFully() {
        // Each case breaks exactly one rule, and the link doubles as the assert message.
        listOf(
            link(record(0, byteArrayOf(2)), *required),           // newer version
            link(*required.copyOfRange(0, 3)),                     // no password
            link(*required, record(2, "2001:db8::1:443")),         // unbracketed IPv6
            link(*required, record(7, byteArrayOf(2))),            // boolean not 0/1
            link(*required, record(9, byteArrayOf(1, 0))),         // number with trailing byte
            link(*required) + "+",                                 // not base64url
            link(*required).dropLast(2),                           // truncated record
        ).forEach { assertNull(TrustTunnelEndpoint.parseDeepLink(it), it) }
    }
}
