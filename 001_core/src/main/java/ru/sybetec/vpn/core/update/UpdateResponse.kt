/*
 * Serializable response holding an optional update offer, which is null when the field is absent.
 */
package ru.sybetec.vpn.core.update

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateResponse(
    val update: UpdateOffer? = null,
)
