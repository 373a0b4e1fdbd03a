/*
 * Turns a RoutingPolicy plus raw geo rule-set JSON into TrustTunnel routing JSON text. build
 * parses each referenced geo list under its SingBoxConfigWriter tag and takes rules and final from
 * SingBoxConfigWriter.routing. It keeps only route and reject rules, inlines their rule_set
 * references with recursive expand, and drops duplicates.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object TrustTunnelRoutingPlan {
    fun build(policy: RoutingPolicy, geoRules: Map<String, String> = emptyMap()): String {
        val references = GeoRuleSetConverter.references(policy)
        // A missing reference throws IllegalArgumentException, while extra geoRules keys are
        // ignored.
        require(geoRules.keys.containsAll(references)) {
            "Не загружены гео-списки для TrustTunnel"
        }
        val sets = references.associate { reference ->
            SingBoxConfigWriter.ruleSetTag(reference) to Json.parseToJsonElement(geoRules.getValue(reference)).jsonObject
        }
        // The paths are never read here, and the keys match the tags in sets so that rule_set
        // lookups in expand resolve.
        val routing = SingBoxConfigWriter.routing(policy, sets.keys.associateWith { "/unused/$it.json" }, false)
        val rules = routing["rules"]!!.jsonArray
            .map { it.jsonObject }
            .filter { it["action"]?.jsonPrimitive?.content == "route" || it["action"]?.jsonPrimitive?.content == "reject" }
            .map { expand(sets, it) }
            .distinct()
        return buildJsonObject {
            put("version", 1)
            put("final", routing["final"]!!)
            put("domain_strategy", policy.domainStrategy)
            put("rules", JsonArray(rules))
        }.toString()
    }

    // Ссылки rule_set заменяются вложенными правилами гео-списков, объединёнными через логическое "or".
    private fun expand(sets: Map<String, JsonObject>, rule: JsonObject): JsonObject {
        val fields = rule.toMutableMap()
        fields["rules"]?.jsonArray?.let { nested ->
            fields["rules"] = JsonArray(nested.map { expand(sets, it.jsonObject) })
        }
        val tags = fields.remove("rule_set")?.jsonArray ?: return JsonObject(fields)
        // Example: rule_set [a, b] with two rules in a and one in b yields three branches in tag
        // order, and an unknown tag throws NoSuchElementException.
        val branches = tags.flatMap { tag ->
            sets.getValue(tag.jsonPrimitive.content)["rules"]!!.jsonArray.map { expand(sets, it.jsonObject) }
        }
        // Only these non-matching fields may accompany rule_set, since the rule is rewritten into
        // a logical or of the branches.
        require(fields.keys.all { it in setOf("action", "outbound", "method", "invert") }) {
            "Некорректный состав гео-правила"
        }
        fields["type"] = JsonPrimitive("logical")
        fields["mode"] = JsonPrimitive("or")
        fields["rules"] = JsonArray(branches)
        return JsonObject(fields)
    }
}
