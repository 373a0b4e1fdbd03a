/*
 * Four serializable modes; kotlinx.serialization encodes each by its constant name by default.
 */
package ru.sybetec.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class XhttpMode {
    Auto,
    PacketUp,
    StreamUp,
    StreamOne,
}
