/*
 * Serializable saved subscription: link, parsed nodes, profile and fetch time in epoch seconds.
 */
package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.Serializable
import ru.sybetec.vpn.core.model.ProxyNode

@Serializable
data class StoredSubscription(
    val id: String,
    val url: String,
    val nodes: List<ProxyNode>,
    val profile: RemnawaveProfile,
    val fetchedAtEpochSeconds: Long,
)
