package ru.sybetec.vpn.core.subscription

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.Serializable

@Serializable
data class TrustTunnelEndpoint(
    val hostname: String,
    val addresses: List<String>,
    val username: String,
    val password: String,
    val name: String? = null,
    val customSni: String? = null,
    val hasIpv6: Boolean = true,
    val skipVerification: Boolean = false,
    val certificatePem: String? = null,
    val upstreamProtocol: String = "http2",
    val antiDpi: Boolean = false,
    val clientRandom: String? = null,
    val dnsUpstreams: List<String> = emptyList(),
) {
    /**
     * Only the hostname and the address count are printed, so the username, password and the other
     * settings are left out of the string form.
     */
    override fun toString(): String {
        return "TrustTunnelEndpoint(hostname=$hostname, addresses=${addresses.size})"
    }

    companion object {
        /**
         * Counted in characters of the encoded text, before base64 decoding.
         */
        private const val MAX_ENCODED_SIZE = 256 * 1024

        @OptIn(ExperimentalEncodingApi::class)
        fun parseDeepLink(uri: String): TrustTunnelEndpoint? = runCatching {
            if (!uri.startsWith("tt://?", ignoreCase = true)) return null
            val encoded = uri.substring(6)
            require(encoded.length in 1..MAX_ENCODED_SIZE)
            require(encoded.all { it.isLetterOrDigit() && it < '\u0080' || it in "-_=" })
            // Restores padding that may have been stripped: a length of 10 gets two `=` to reach
            // 12, while a length of 8 gets none because `(4 - 0) % 4` is 0.
            val padded = encoded.padEnd(encoded.length + (4 - encoded.length % 4) % 4, '=')
            // Payload is a sequence of (varint tag, varint length, bytes) records
            val reader = Reader(Base64.UrlSafe.decode(padded))
            val fields = mutableMapOf<Long, ByteArray>()
            val addresses = mutableListOf<String>()
            while (!reader.finished) {
                val tag = reader.varInt()
                val value = reader.bytes(reader.varInt())
                // Tag 2 may repeat, and each occurrence adds one address; for any other repeated
                // tag, the last value overwrites the earlier ones.
                if (tag == 2L) addresses += value.decodeToString(throwOnInvalidSequence = true)
                else fields[tag] = value
            }
            // Tag 0 is the format version and counts as 0 when absent; any value above 1 is
            // rejected.
            require(fields.numberField(0, 0) <= 1) { "Newer deep-link version" }
            require(addresses.isNotEmpty() && addresses.all(::validAddress))
            // Tag 13 holds its own run of length-prefixed strings with no tags, and each string
            // must be non-blank.
            val dns = fields[13]?.let { raw ->
                Reader(raw).let { parser ->
                    buildList {
                        while (!parser.finished) {
                            add(parser.bytes(parser.varInt()).decodeToString(throwOnInvalidSequence = true)
                                .also { require(it.isNotBlank()) })
                        }
                    }
                }
            }.orEmpty()
            TrustTunnelEndpoint(
                hostname = fields.requiredField(1),
                addresses = addresses,
                username = fields.requiredField(5),
                password = fields.requiredField(6),
                name = fields.textField(12),
                customSni = fields.textField(3),
                hasIpv6 = fields.booleanField(4, true),
                skipVerification = fields.booleanField(7, false),
                certificatePem = fields[8]?.derChainToPem(),
                upstreamProtocol = when (fields.numberField(9, 1)) {
                    1L -> "http2"
                    2L -> "http3"
                    else -> error("Unknown protocol")
                },
                antiDpi = fields.booleanField(10, false),
                clientRandom = fields.textField(11),
                dnsUpstreams = dns,
            )
        }.getOrNull()

        private fun validAddress(value: String): Boolean {
            // `[::1]:443` splits at the last colon into host `[::1]` and port 443. An input with
            // no colon yields an empty port and fails. A host that contains colons must be
            // bracketed.
            val host = value.substringBeforeLast(':', "")
            val port = value.substringAfterLast(':', "").toIntOrNull() ?: return false
            return host.isNotBlank() && port in 1..65535 && host.none { it.isWhitespace() || it in "/?#@" } &&
                (!host.contains(':') || host.startsWith('[') && host.endsWith(']'))
        }

        // Splits concatenated DER certificates (each an ASN.1 SEQUENCE) into PEM blocks
        private fun ByteArray.derChainToPem(): String {
            val result = StringBuilder()
            var cursor = 0
            require(isNotEmpty())
            while (cursor < size) {
                val start = cursor
                // Each certificate must begin with the SEQUENCE tag 0x30.
                require(this[cursor++].toInt() and 0xff == 0x30)
                require(cursor < size); var length = this[cursor++].toInt() and 0xff
                // Long-form length: the bytes 0x82 0x01 0x2C give a count of 2 and a length of
                // 0x012C, which is 300; at most three length bytes are accepted.
                if (length >= 0x80) {
                    val count = length and 0x7f
                    require(count in 1..3 && cursor + count <= size)
                    length = 0
                    repeat(count) { length = length shl 8 or (this[cursor++].toInt() and 0xff) }
                }
                // The length must fit the remaining bytes. The PEM block then covers the
                // certificate from its tag byte to its last content byte.
                require(length > 0 && length <= size - cursor)
                cursor += length
                result.append("-----BEGIN CERTIFICATE-----\n")
                @OptIn(ExperimentalEncodingApi::class)
                result.append(Base64.Default.encode(copyOfRange(start, cursor)).chunked(64).joinToString("\n"))
                result.append("\n-----END CERTIFICATE-----\n")
            }
            return result.toString()
        }

        private fun Map<Long, ByteArray>.textField(tag: Long) = this[tag]?.decodeToString(throwOnInvalidSequence = true)
        /**
         * An absent or blank field throws, which makes the whole parse return null.
         */
        private fun Map<Long, ByteArray>.requiredField(tag: Long) = textField(tag)?.takeIf(String::isNotBlank) ?: error("Missing field")
        private fun Map<Long, ByteArray>.booleanField(tag: Long, default: Boolean) = this[tag]?.also {
            // A boolean must be exactly one byte holding 0 or 1.
            require(it.size == 1 && it[0] in 0..1)
        }?.let { it[0].toInt() == 1 } ?: default
        private fun Map<Long, ByteArray>.numberField(tag: Long, default: Long) = this[tag]?.let {
            // A second Reader reads the value again to confirm that the varint uses every byte, so
            // trailing bytes are rejected.
            Reader(it).varInt().also { _ -> require(Reader(it).let { r -> r.varInt(); r.finished }) }
        } ?: default
    }
}
