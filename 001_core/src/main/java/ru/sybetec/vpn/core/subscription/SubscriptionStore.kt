/*
 * Persists a subscription catalog as one JSON string under a single settings key, and keeps client
 * flags, application rules and a device identifier under separate keys. Every catalog operation
 * loads the whole catalog through read, builds a changed copy and stores it whole through write.
 * Mutations read with forMutation = true, so a catalog that cannot be decoded is left in place
 * rather than replaced. Decoding falls back to readLeniently, and both paths pass through
 * migrateRouting, which moves a legacy single userRouting policy into the per-subscription
 * routingOverrides map. A selection is stored as a subscription id plus a node id, and the public
 * server key joins the two as "<subscriptionId>::<nodeId>".
 */
package ru.sybetec.vpn.core.subscription

import com.russhwolf.settings.Settings
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ru.sybetec.vpn.core.config.ApplicationRules
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode

/**
 * Persisted subscription catalog: subscriptions with their node lists and profiles, the
 * selected node, per-subscription routing overrides and client settings.
 */
class SubscriptionStore(private val settings: Settings) {

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * default-valued fields too, so the stored catalog is complete.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * A missing key yields an empty Catalog. A strict decode runs first; on any throwable the
     * lenient recovery is tried; if that also fails, plain reads get an empty catalog while
     * mutations throw.
     */
    private fun read(forMutation: Boolean = false): Catalog {
        val raw = settings.getStringOrNull(KEY_CATALOG) ?: return Catalog()
        return try {
            // Migration runs on every read, so a legacy userRouting is only removed from storage
            // once some mutation writes back the migrated copy.
            migrateRouting(json.decodeFromString<Catalog>(raw), raw)
        } catch (error: Throwable) {
            // Preserve every subscription that is still readable.
            val recovered = runCatching { migrateRouting(readLeniently(raw), raw) }.getOrNull()
            if (recovered != null) return recovered
            // Reads fall back to an empty catalog, but a mutation must never overwrite an
            // unreadable catalog with an empty/default one.
            if (forMutation) {
                throw SubscriptionException("Сохранённые подписки повреждены. Исходные данные сохранены без изменений.")
            }
            Catalog()
        }
    }

    /**
     * Fallback order: the subscription whose id is selected and that still holds the selected
     * node, else any subscription holding that node id, else the first with nodes, else the first
     * at all. For example, if id "A" is selected but only "B" contains the selected node, "B" is
     * returned. It returns null only for an empty list.
     */
    private fun selectedSubscription(catalog: Catalog): StoredSubscription? {
        val selected = catalog.subscriptions.firstOrNull { subscription ->
            subscription.id == catalog.selectedSubscriptionId &&
                subscription.nodes.any { nodeId(it) == catalog.selectedNodeId }
        }
        if (selected != null) return selected
        val selectedNodeId = catalog.selectedNodeId
        if (selectedNodeId != null) {
            catalog.subscriptions.firstOrNull { subscription ->
                subscription.nodes.any { nodeId(it) == selectedNodeId }
            }?.let { return it }
        }
        return catalog.subscriptions.firstOrNull { it.nodes.isNotEmpty() }
            ?: catalog.subscriptions.firstOrNull()
    }

    /**
     * Returns the catalog unchanged when there is no legacy policy or no subscription to own it.
     */
    private fun migrateRouting(catalog: Catalog, raw: String): Catalog {
        val sourcePolicy = catalog.userRouting ?: return catalog
        val owner = selectedSubscription(catalog) ?: return catalog
        val storedRouting = json.parseToJsonElement(raw).jsonObject["userRouting"]
        // The raw JSON is checked because a decoded policy cannot show whether ruleOrder was
        // absent or just held its default.
        val sourceHasExplicitOrder = (storedRouting as? JsonObject)?.containsKey("ruleOrder") ?: false
        val policy = if (sourceHasExplicitOrder) {
            sourcePolicy
        } else {
            // Without an explicit `ruleOrder` in the stored policy, take the order from the
            // subscription's HAPP routing profile.
            val happOrder = HappRoutingProfile.parse(owner.profile.routingLink)
                ?.toPolicy(true)
                ?.ruleOrder
                ?: sourcePolicy.ruleOrder
            sourcePolicy.copy(ruleOrder = happOrder)
        }
        return catalog.copy(
            userRouting = null,
            routingOverrides = mapOf(owner.id to policy) + catalog.routingOverrides,
        )
    }

    /**
     * Drops every non-object subscription item, every node that does not decode alone as a
     * ProxyNode, and any subscription that still fails to decode after its nodes are filtered.
     */
    private fun readLeniently(raw: String): Catalog {
        val root = json.parseToJsonElement(raw).jsonObject
        val subscriptions = root["subscriptions"]?.jsonArray.orEmpty().mapNotNull { item ->
            val entry = item as? JsonObject ?: return@mapNotNull null
            val nodes = entry["nodes"]?.jsonArray.orEmpty().filter { node ->
                runCatching { json.decodeFromJsonElement<ProxyNode>(node) }.isSuccess
            }
            runCatching {
                json.decodeFromJsonElement<StoredSubscription>(
                    JsonObject(entry + ("nodes" to JsonArray(nodes))),
                )
            }.getOrNull()
        }
        // Subscriptions are taken out before the top-level decode so one broken entry cannot fail
        // it. Errors in the remaining fields still propagate to read.
        val withoutSubscriptions = JsonObject(root - "subscriptions")
        return json.decodeFromJsonElement<Catalog>(withoutSubscriptions)
            .copy(subscriptions = subscriptions)
    }

    /**
     * Any exception from encoding or storing is turned into a SubscriptionException with a
     * user-facing message.
     */
    private fun write(catalog: Catalog) {
        try {
            settings.putString(KEY_CATALOG, json.encodeToString(catalog))
        } catch (error: Exception) {
            throw SubscriptionException("Не удалось сохранить подписку на устройстве")
        }
    }

    // ---- subscriptions ------------------------------------------------------------------

    val subscriptions: List<StoredSubscription>
        get() = read().subscriptions

    /** Every node of every subscription, flattened. */
    val nodes: List<ProxyNode>
        get() = read().subscriptions.flatMap { it.nodes }

    /**
     * This is the raw stored id. It may name a node that no longer exists; resolveSelectedNode
     * applies the fallbacks.
     */
    val selectedNodeId: String?
        get() = read().selectedNodeId

    fun resolveSelectedSubscription(): StoredSubscription? = selectedSubscription(read())

    /** Unique durable identity of the selected server across all subscriptions. */
    val selectedServerKey: String?
        get() {
            // The key has the same form that selectNode and rememberSuccessfulConnection accept,
            // so it can be passed back to them.
            val subscription = resolveSelectedSubscription() ?: return null
            val node = resolveSelectedNode() ?: return null
            return nodeSelectionId(subscription, node)
        }

    /**
     * Follows the same fallback as selectedSubscription, so a subscription picked by fallback also
     * supplies its override.
     */
    val userRouting: RoutingPolicy?
        get() = read().let { catalog ->
            selectedSubscription(catalog)?.id?.let { catalog.routingOverrides[it] }
        }

    /** True when the selected subscription has a stored routing override. */
    val userRoutingHasOrder: Boolean get() = userRouting != null

    var privacyNoticeAccepted: Boolean
        get() = settings.getBoolean(KEY_PRIVACY_NOTICE, false)
        set(value) { settings.putBoolean(KEY_PRIVACY_NOTICE, value) }

    var darkTheme: Boolean
        get() = settings.getBoolean("client.darkTheme", true)
        set(value) { settings.putBoolean("client.darkTheme", value) }

    /**
     * Any failure while reading the flag yields false.
     */
    var androidConnectAfterBoot: Boolean
        get() = try { settings.getBoolean("startup.android.boot.v1", false) } catch (_: Throwable) { false }
        set(value) { settings.putBoolean("startup.android.boot.v1", value) }

    var androidConnectOnLaunch: Boolean
        get() = try { settings.getBoolean("startup.android.launch.v1", false) } catch (_: Throwable) { false }
        set(value) { settings.putBoolean("startup.android.launch.v1", value) }

    var iosAutoConnect: Boolean
        get() = settings.getBoolean("startup.ios.automatic.v1", false)
        set(value) { settings.putBoolean("startup.ios.automatic.v1", value) }

    var iosConnectOnLaunch: Boolean
        get() = settings.getBoolean("startup.ios.launch.v1", false)
        set(value) { settings.putBoolean("startup.ios.launch.v1", value) }

    val lastConnectedServerKey: String?
        get() = read().lastConnectedServerKey

    /** TLS ClientHello fragmentation against DPI. Off by default. */
    var dpiFragment: Boolean
        get() = settings.getBoolean("client.dpiFragment", false)
        set(value) { settings.putBoolean("client.dpiFragment", value) }

    /** Automatic refresh interval. Stored as one of 2/6/12/24 hours. */
    var autoRefreshHours: Int
        get() = settings.getInt("client.autoRefreshHours", 2).takeIf { it in listOf(2, 6, 12, 24) } ?: 2
        set(value) {
            // Other values, such as 3, throw IllegalArgumentException. The getter maps any stored
            // value outside this set back to 2.
            require(value in listOf(2, 6, 12, 24))
            settings.putInt("client.autoRefreshHours", value)
        }

    /** Custom User-Agent; empty by default. At most 512 characters, single line. */
    var userAgentOverride: String
        get() = settings.getString("client.userAgent", "")
        set(value) {
            // A longer value, or one containing CR or LF, throws IllegalArgumentException before
            // anything is stored.
            require(value.length <= 512 && '\r' !in value && '\n' !in value)
            settings.putString("client.userAgent", value)
        }

    /**
     * A missing key yields the default rules. Unlike read, a decode error here is not caught.
     */
    var applicationRules: ApplicationRules
        get() = settings.getStringOrNull(KEY_APPLICATION_RULES)
            ?.let { json.decodeFromString<ApplicationRules>(it) }
            ?: ApplicationRules()
        set(value) {
            // Example: [" b ", "a", "", "a"] is stored as ["a", "b"].
            val normalized = value.packages.map { it.trim() }
                .filter(String::isNotEmpty)
                .distinct()
                .sorted()
            settings.putString(
                KEY_APPLICATION_RULES,
                json.encodeToString(value.copy(packages = normalized)),
            )
        }

    /**
     * Does nothing when no subscription exists. A null policy removes the owner's override, and
     * the legacy userRouting field is cleared either way.
     */
    fun saveUserRouting(policy: RoutingPolicy?) {
        val catalog = read(forMutation = true)
        val owner = selectedSubscription(catalog) ?: return
        write(catalog.copy(
            userRouting = null,
            routingOverrides = if (policy == null) {
                catalog.routingOverrides - owner.id
            } else {
                catalog.routingOverrides + (owner.id to policy)
            },
        ))
    }

    /** Adds or refreshes a subscription keyed by its URL, returning the stored entry. */
    fun upsert(url: String, fetched: FetchedSubscription, nowEpochSeconds: Long): StoredSubscription {
        // Matching is by exact URL string. Reusing the existing id keeps the overrides and
        // selection keyed by that id, while nodes and profile are replaced wholesale.
        val catalog = read(forMutation = true)
        val existing = catalog.subscriptions.firstOrNull { it.url == url }
        val entry = StoredSubscription(
            id = existing?.id ?: newId(),
            url = url,
            nodes = fetched.nodes,
            profile = fetched.profile,
            fetchedAtEpochSeconds = nowEpochSeconds,
        )
        val subscriptions =
            if (existing == null) catalog.subscriptions + entry
            else catalog.subscriptions.map { if (it.id == entry.id) entry else it }
        write(catalog.copy(subscriptions = subscriptions))
        return entry
    }

    /** Deletes a subscription, clearing the selection when it belonged to that subscription. */
    fun remove(id: String): StoredSubscription? {
        // Returns null and writes nothing for an unknown id.
        val catalog = read(forMutation = true)
        val removed = catalog.subscriptions.firstOrNull { it.id == id } ?: return null
        // Uses the resolved selection, so a subscription chosen only by fallback also clears the
        // selection when removed.
        val selectedRemoved = selectedSubscription(catalog)?.id == removed.id
        write(
            catalog.copy(
                subscriptions = catalog.subscriptions - removed,
                selectedNodeId =
                    if (selectedRemoved) null else catalog.selectedNodeId,
                selectedSubscriptionId =
                    if (selectedRemoved) null else catalog.selectedSubscriptionId,
                routingOverrides = catalog.routingOverrides - removed.id,
            )
        )
        return removed
    }

    // ---- server selection ---------------------------------------------------------------

    fun selectNode(nodeId: String?) {
        // Takes a full selection key. For "X1::host:443|Node", subscription X1 is found and
        // "host:443|Node" is stored as the node id.
        val catalog = read(forMutation = true)
        val subscription = nodeId?.let { selected ->
            catalog.subscriptions.firstOrNull { candidate ->
                candidate.nodes.any { nodeSelectionId(candidate, it) == selected }
            }
        }
        write(catalog.copy(
            selectedNodeId = if (subscription != null) nodeId?.removePrefix("${subscription.id}::") else nodeId,
            selectedSubscriptionId = subscription?.id,
        ))
    }

    /**
     * Falls back to the first node of the resolved subscription, and returns null when that
     * subscription has no nodes.
     */
    fun resolveSelectedNode(): ProxyNode? {
        val catalog = read()
        val subscription = selectedSubscription(catalog) ?: return null
        return subscription.nodes.firstOrNull { nodeId(it) == catalog.selectedNodeId }
            ?: subscription.nodes.firstOrNull()
    }

    /**
     * Searches every subscription by the full key and returns null once the node has disappeared.
     */
    fun resolveLastConnectedNode(): ProxyNode? {
        val catalog = read()
        val key = catalog.lastConnectedServerKey ?: return null
        return catalog.subscriptions.firstNotNullOfOrNull { subscription ->
            subscription.nodes.firstOrNull { nodeSelectionId(subscription, it) == key }
        }
    }

    fun restoreLastConnectedSelection(): Boolean {
        val catalog = read(forMutation = true)
        val key = catalog.lastConnectedServerKey ?: return false
        val exists = catalog.subscriptions.any { subscription ->
            subscription.nodes.any { nodeSelectionId(subscription, it) == key }
        }
        // Checking first keeps a stale key from overwriting the current selection. selectNode then
        // reads the catalog again.
        if (!exists) return false
        selectNode(key)
        return true
    }

    fun rememberSuccessfulConnection(key: String) {
        val catalog = read(forMutation = true)
        // Skips the write when the key is unchanged.
        if (catalog.lastConnectedServerKey == key) return
        val exists = catalog.subscriptions.any { subscription ->
            subscription.nodes.any { nodeSelectionId(subscription, it) == key }
        }
        // A key that matches no stored node is ignored without error.
        if (exists) write(catalog.copy(lastConnectedServerKey = key))
    }

    // ---- device identity ----------------------------------------------------------------

    /**
     * Stable device identifier, generated once and persisted; [resetHwid] replaces it with a
     * freshly generated one.
     */
    fun hwid(): String =
        settings.getStringOrNull(KEY_HWID) ?: newHwid().also { settings.putString(KEY_HWID, it) }

    /**
     * Always overwrites the stored identifier.
     */
    fun resetHwid(): String = newHwid().also { settings.putString(KEY_HWID, it) }

    /**
     * 32 bytes encode to 44 Base64 characters ending in one '=', so 43 characters remain after
     * trimming.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun newHwid(): String =
        Base64.UrlSafe.encode(Random.nextBytes(32)).trimEnd('=')

    companion object {
        private const val KEY_CATALOG = "catalog.v1"
        private const val KEY_HWID = "device.hwid"
        private const val KEY_PRIVACY_NOTICE = "privacy.notice.v1"
        private const val KEY_APPLICATION_RULES = "application.rules.v1"

        // Identity is server, port and name. Two nodes sharing all three in one subscription get
        // the same id, and lookups pick the first.
        fun nodeId(node: ProxyNode): String = "${node.server}:${node.port}|${node.name}"

        fun nodeSelectionId(subscription: StoredSubscription, node: ProxyNode): String =
            "${subscription.id}::${nodeId(node)}"

        // 9 bytes encode to exactly 12 characters with no padding.
        @OptIn(ExperimentalEncodingApi::class)
        private fun newId(): String =
            Base64.UrlSafe.encode(Random.nextBytes(9)).trimEnd('=')
    }
}
