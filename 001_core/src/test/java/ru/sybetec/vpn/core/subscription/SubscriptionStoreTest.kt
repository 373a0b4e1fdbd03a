/*
 * Exercises SubscriptionStore over an in-memory PropertiesSettings, building new stores on the
 * same settings to prove that state persists. Subscriptions are upserted by URL. Nodes are chosen
 * through keys from nodeSelectionId, joining the subscription id with the node's host, port and
 * name. Per-subscription routing, the last successful server and the hwid live in the same
 * settings. The last tests edit the stored catalog.v1 JSON directly, to check that unreadable
 * entries are skipped and that a broken catalog is never overwritten.
 */
package ru.sybetec.vpn.core.subscription

import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode

class SubscriptionStoreTest {
    private val settings = PropertiesSettings(Properties())
    private val store = SubscriptionStore(settings)
    private val a1 = ProxyNode.Vless("A1", null, "a.example", 443, "u")
    private val a2 = ProxyNode.Trojan("A2", null, "a2.example", 443, "pw")
    private val b1 = ProxyNode.Shadowsocks("B1", null, "b.example", 8388, "aes-128-gcm", "pw")

    private fun fetched(vararg nodes: ProxyNode) = FetchedSubscription(nodes.toList(), RemnawaveProfile("T"))
    /**
     * As the asserts below show, a key is the subscription id, then ::, then host:port|name.
     */
    private fun key(subscription: StoredSubscription, node: ProxyNode) = SubscriptionStore.nodeSelectionId(subscription, node)

    @Test
    fun upsertKeepsIdPerUrlAndSurvivesReload() {
        val first = store.upsert("https://a", fetched(a1), 100)
        store.upsert("https://b", fetched(b1), 100)
        val refreshed = store.upsert("https://a", fetched(a1, a2), 200)
        // Refetching the same URL keeps the id, so selection keys made earlier stay valid.
        assertEquals(first.id, refreshed.id)
        val reloaded = SubscriptionStore(settings).subscriptions
        assertEquals(listOf("https://a", "https://b"), reloaded.map { it.url })
        assertEquals(refreshed, reloaded.first())
        // nodes flattens all subscriptions in insertion order.
        assertEquals(listOf(a1, a2, b1), SubscriptionStore(settings).nodes)
    }

    @Test
    fun selectionIsKeptPerSubscriptionAndFallsBack() {
        // With nothing stored there is nothing to resolve. Once subscriptions exist, an empty
        // selection falls back to the first node of the first subscription.
        assertNull(store.resolveSelectedNode())
        val a = store.upsert("https://a", fetched(a1, a2), 0)
        val b = store.upsert("https://b", fetched(b1), 0)
        assertEquals(a1, store.resolveSelectedNode())
        store.selectNode(key(b, b1))
        assertEquals("b.example:8388|B1", store.selectedNodeId)
        assertEquals("${b.id}::b.example:8388|B1", store.selectedServerKey)
        assertEquals(b, store.resolveSelectedSubscription())
        // A bare node id matching no selection key still finds the subscription holding it.
        store.selectNode("a2.example:443|A2")
        assertEquals(a2, store.resolveSelectedNode())
        // Resolving the bare id also rewrites the selection into the full key of the subscription
        // holding it.
        assertEquals(key(a, a2), store.selectedServerKey)
    }

    @Test
    fun routingOverrideFollowsSelectedSubscriptionAndGoesWithIt() {
        val a = store.upsert("https://a", fetched(a1), 0)
        val b = store.upsert("https://b", fetched(b1), 0)
        val policy = RoutingPolicy(RoutingMode.Manual, proxyDomains = listOf("domain:x.com"))
        store.selectNode(key(b, b1))
        // The override is stored against the selected subscription. Selecting a node elsewhere
        // hides it, and selecting back shows it again.
        store.saveUserRouting(policy)
        assertEquals(policy, store.userRouting)
        store.selectNode(key(a, a1))
        assertNull(store.userRouting)
        store.selectNode(key(b, b1))
        // Removing the selected subscription returns it, clears the selection and lets resolution
        // fall back to a1. A second remove finds nothing and returns null.
        assertEquals(b, store.remove(b.id))
        assertNull(store.selectedNodeId)
        assertEquals(a1, store.resolveSelectedNode())
        assertNull(store.remove(b.id))
    }

    @Test
    fun lastConnectedServerIsRememberedOnlyWhileItExists() {
        val a = store.upsert("https://a", fetched(a1, a2), 0)
        val b = store.upsert("https://b", fetched(b1), 0)
        // A key naming no known subscription is not remembered.
        store.rememberSuccessfulConnection("unknown::x:1|y")
        assertNull(store.lastConnectedServerKey)
        store.rememberSuccessfulConnection(key(a, a2))
        assertEquals(a2, store.resolveLastConnectedNode())
        store.selectNode(key(b, b1))
        // Restoring copies the remembered key into the selection and reports whether it did.
        assertTrue(store.restoreLastConnectedSelection())
        assertEquals(a2, store.resolveSelectedNode())
        store.upsert("https://a", fetched(a1), 1)
        assertNull(store.resolveLastConnectedNode())
        assertFalse(store.restoreLastConnectedSelection())
    }

    @Test
    fun hwidIsStableUntilReset() {
        val hwid = store.hwid()
        // The id is stored on its first call and replaced only by resetHwid, which also stores the
        // new one.
        assertEquals(43, hwid.length)
        assertEquals(hwid, SubscriptionStore(settings).hwid())
        val reset = store.resetHwid()
        assertNotEquals(hwid, reset)
        assertEquals(reset, SubscriptionStore(settings).hwid())
    }

    @Test
    fun damagedCatalogKeepsReadableNodesAndIsNeverOverwritten() {
        store.upsert("https://a", fetched(a1, a2), 0)
        val raw = settings.getString("catalog.v1", "")
        // Replacing the Trojan type name makes only that entry unreadable; the store skips it and
        // keeps a1.
        settings.putString("catalog.v1", raw.replace(ProxyNode.Trojan::class.qualifiedName!!, "gone"))
        assertEquals(listOf(a1), store.nodes)

        // Unparsable JSON reads as an empty list. Writes then throw instead of replacing it, so
        // the raw text stays as it was.
        settings.putString("catalog.v1", "{not json")
        assertEquals(emptyList<StoredSubscription>(), store.subscriptions)
        assertFailsWith<SubscriptionException> { store.upsert("https://b", fetched(b1), 0) }
        assertEquals("{not json", settings.getString("catalog.v1", ""))
    }

    @Test
    fun legacyRoutingMovesToSelectedSubscriptionTakingHappOrder() {
        // The profile encoded into the subscription's routingLink carries the rule order
        // proxy-direct-block.
        val happ = HappRoutingProfile.encode(HappRoutingProfile(routeOrder = "proxy-direct-block", proxySites = listOf("y")))
        val subscription = StoredSubscription("s1", "https://a", listOf(a1), RemnawaveProfile(routingLink = happ), 0)
        // Writes a catalog whose userRouting sits at catalog level instead of under a
        // subscription.
        fun legacy(policy: RoutingPolicy) = settings.putString(
            "catalog.v1", Json.encodeToString(Catalog.serializer(), Catalog(listOf(subscription), userRouting = policy)),
        )
        val policy = RoutingPolicy(RoutingMode.Manual, proxyDomains = listOf("x"))
        legacy(policy)
        // A catalog-level policy without a rule order is expected to take the order from the
        // subscription's routing profile.
        assertEquals(policy.copy(ruleOrder = listOf("proxy", "direct", "block")), store.userRouting)
        store.selectNode(key(subscription, a1))
        // A fresh store still sees the same order after a selection is made.
        assertEquals(listOf("proxy", "direct", "block"), SubscriptionStore(settings).userRouting?.ruleOrder)

        // An explicit rule order in the catalog-level policy is kept unchanged.
        val explicit = policy.copy(ruleOrder = listOf("direct", "block", "proxy"))
        legacy(explicit)
        assertEquals(explicit, store.userRouting)
    }
}
