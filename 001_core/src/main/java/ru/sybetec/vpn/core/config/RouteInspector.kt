/*
 * Predicts, without network access, which outbound the device's rules pick for a domain. inspect
 * reads each action's lists from XrayConfigWriter.rules in RoutingPolicy.orderedActions order,
 * which is the order of the written config. The first domain rule that matches, or that cannot be
 * judged on the device, ends the walk. IP rules are only remembered, since judging them needs DNS.
 * origin then checks the deciding rule against the subscription's lists.
 */
package ru.sybetec.vpn.core.config

/** Which way a connection to the inspected domain goes. */
enum class RouteOutcome { Proxy, Direct, Block, Uncertain, Invalid }

/** Where the deciding rule comes from: the subscription, the user's edit or the app itself. */
enum class RouteOrigin { Provider, User, App }

/**
 * Result of [RouteInspector.inspect]; [matchedRule] is null when no rule matched and the mode's
 * default applies.
 */
data class RouteInspection(
    val outcome: RouteOutcome,
    val matchedRule: String? = null,
    val origin: RouteOrigin? = null,
)

/**
 * Checks a domain against the routing rules on the device, in the order the config writers emit
 * them, without any DNS or network request.
 */
object RouteInspector {
    /**
     * Dot-separated labels of letters, digits and hyphens; an empty label, an underscore, a port
     * or a path makes the result Invalid.
     */
    private val hostPattern = Regex("^[\\p{L}\\p{N}-]+(\\.[\\p{L}\\p{N}-]+)*$")

    /**
     * [local] is the rule set in force, [panel] the subscription's policy (if any) and
     * [userEdited] whether [local] is the user's own edit.
     */
    fun inspect(
        domain: String,
        local: RoutingPolicy,
        panel: RoutingPolicy?,
        userEdited: Boolean,
    ): RouteInspection {
        // Example: " Example.COM. " becomes "example.com" before the pattern check.
        val host = domain.trim().lowercase().removeSuffix(".")
        if (!hostPattern.matches(host)) return RouteInspection(RouteOutcome.Invalid)
        // AsIs never resolves a domain, so IP rules cannot catch a connection the core sees by name.
        val ipRulesApply = local.domainStrategy != "AsIs"
        // The first IP rule met in walk order, with its action; it is reported only if no domain
        // rule decides.
        var possibleIpRule: Pair<String, String>? = null
        for (action in local.orderedActions()) {
            val (domains, ips) = XrayConfigWriter.rules(local, action)
            for (rule in domains) {
                val matches = matches(rule, host)
                val origin = origin(rule, action, panel, userEdited)
                when (matches) {
                    // The walk stops here because, if the core matched this rule, no later rule
                    // would apply.
                    null -> return RouteInspection(RouteOutcome.Uncertain, rule, origin)
                    true -> return RouteInspection(outcome(action), rule, origin)
                    false -> Unit
                }
            }
            // With AsIs nothing is kept, so an unmatched domain falls to the mode default instead
            // of Uncertain.
            if (ipRulesApply && possibleIpRule == null) ips.firstOrNull()?.let { possibleIpRule = it to action }
        }
        // No domain rule matched: the core may still resolve the name and match an IP rule.
        possibleIpRule?.let { (rule, action) ->
            return RouteInspection(RouteOutcome.Uncertain, rule, origin(rule, action, panel, userEdited))
        }
        // Unmatched traffic goes to the first outbound: direct in Manual, the proxy otherwise.
        return RouteInspection(
            if (local.mode == RoutingMode.Manual) RouteOutcome.Direct else RouteOutcome.Proxy,
            origin = RouteOrigin.App,
        )
    }

    private fun outcome(action: String): RouteOutcome = when (action) {
        XrayConfigWriter.BLOCK_TAG -> RouteOutcome.Block
        XrayConfigWriter.DIRECT_TAG -> RouteOutcome.Direct
        else -> RouteOutcome.Proxy
    }

    /** A rule the subscription also lists counts as the provider's, even after an edit. */
    private fun origin(rule: String, action: String, panel: RoutingPolicy?, userEdited: Boolean): RouteOrigin {
        // Only the panel's lists for this action count, so a rule the panel lists under another
        // action is not the provider's.
        val panelLists = panel?.let { XrayConfigWriter.rules(it, action) }
        return when {
            panelLists != null && (rule in panelLists.first || rule in panelLists.second) -> RouteOrigin.Provider
            userEdited -> RouteOrigin.User
            else -> RouteOrigin.App
        }
    }

    /**
     * Domain rule syntax as in the config writers: a rule with no colon is a keyword. Returns null
     * when the device cannot tell (geo lists, broken regular expressions).
     */
    private fun matches(rule: String, host: String): Boolean? {
        val kind = rule.substringBefore(':', "keyword").lowercase()
        // The regexp case uses this unlowered text, since lower-casing it would change classes
        // such as \D.
        val raw = if (rule.contains(':')) rule.substringAfter(':') else rule
        val value = raw.lowercase()
        // The host is already lower case, so matching ignores case. "domain:example.com" matches
        // "a.example.com" but not "notexample.com", and unknown kinds such as geosite give null.
        return when (kind) {
            "domain" -> host == value || host.endsWith(".$value")
            "full" -> host == value
            "keyword" -> host.contains(value)
            "regexp" -> runCatching { Regex(raw).containsMatchIn(host) }.getOrNull()
            "dotless" -> !host.contains('.') && host.contains(value)
            else -> null
        }
    }
}
