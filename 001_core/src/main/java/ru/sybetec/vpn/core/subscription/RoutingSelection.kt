package ru.sybetec.vpn.core.subscription

import ru.sybetec.vpn.core.config.GeoRuleSetConverter
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.config.RoutingPolicy

/**
 * Выбор маршрутизации: ручная правка пользователя, иначе панельные правила подписки.
 */
class RoutingSelection(private val store: SubscriptionStore) {
    /** Панельный профиль маршрутизации из подписки. */
    var panel: HappRoutingProfile? = null
        private set

    /** Подписка-источник панельных правил: выбранная, иначе первая с правилами; null — такой нет. */
    var sourceSubscription: StoredSubscription? = null
        private set

    /** Разбирает панельные правила; вызвать перед первым rules()/forCore(). */
    fun restore(): HappRoutingProfile? {
        // The first subscription with rules is tried only when none is selected. A selected
        // subscription without rules leaves panel null.
        sourceSubscription = store.resolveSelectedSubscription()
            ?: store.subscriptions.firstOrNull {
                HappRoutingProfile.parse(it.profile.routingLink) != null
            }
        return HappRoutingProfile.parse(sourceSubscription?.profile?.routingLink).also { panel = it }
    }

    /** Принимает уже разобранный профиль панели (без повторного разбора). */
    fun adopt(profile: HappRoutingProfile) {
        // sourceSubscription stays as set by restore().
        panel = profile
    }

    val editedByUser: Boolean
        get() = store.userRouting != null

    /** Готовые правила: ручная правка, иначе панельные, иначе правила по умолчанию. */
    fun rules(): RoutingPolicy {
        val manual = store.userRouting?.let { user ->
            if (store.userRoutingHasOrder) {
                user
            } else {
                // Ручная правка без сохранённого порядка берёт порядок панели.
                val legacyOrder = panel?.toPolicy(true)?.ruleOrder ?: user.ruleOrder
                user.copy(ruleOrder = legacyOrder)
            }
        }
        val base = manual
            ?: panel?.toPolicy(true)
            ?: RoutingPolicy()
        val russianGeoDefaults = RoutingPolicy.russianDirectDefaults
        // Russian defaults are merged only when there is no panel. distinct() keeps the first
        // occurrence, so existing entries stay ahead of the added ones.
        return if (panel == null && base.mode == RoutingMode.RussiaDirect) {
            base.copy(
                directDomains = (base.directDomains + russianGeoDefaults.directDomains).distinct(),
                proxyDomains = (base.proxyDomains + russianGeoDefaults.proxyDomains).distinct(),
                directIps = (base.directIps + russianGeoDefaults.directIps).distinct(),
                proxyIps = (base.proxyIps + russianGeoDefaults.proxyIps).distinct(),
                ruleOrder = if (store.userRoutingHasOrder) {
                    base.ruleOrder
                } else {
                    russianGeoDefaults.ruleOrder
                },
            )
        } else {
            base
        }
    }

    /** Адреса geoip/geosite для используемых правил: из панели, иначе v2ray-rules-dat; null — не нужны. */
    fun geoSources(): Pair<String?, String?> {
        val used = GeoRuleSetConverter.references(rules())
            .map { it.substringBefore(':') }.toSet()
        // A blank panel URL falls back to the default source. usesBaseGeoSources must apply the
        // same fallback.
        return (if ("geoip" in used) panel?.geoIpUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_GEO_IP else null) to
            (if ("geosite" in used) panel?.geoSiteUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_GEO_SITE else null)
    }

    /** Нужна ли хоть одна geo-база из источников по умолчанию. */
    val usesBaseGeoSources: Boolean
        get() {
            val used = GeoRuleSetConverter.references(rules())
                .map { it.substringBefore(':') }.toSet()
            // True exactly when geoSources() would return a DEFAULT_* address for a used list.
            return ("geoip" in used && panel?.geoIpUrl.isNullOrBlank()) ||
                ("geosite" in used && panel?.geoSiteUrl.isNullOrBlank())
        }

    /**
     * Правила для самого ядра: при отсутствии geo-баз geo-правила срезаются.
     */
    fun forCore(geoAvailable: Boolean): RoutingPolicy = rules().let {
        if (geoAvailable) it else it.withoutGeoLists()
    }

    /** Применяет правку к полному набору правил и сохраняет её приоритетнее подписки. */
    fun edit(change: (RoutingPolicy) -> RoutingPolicy) =
        store.saveUserRouting(change(rules()))

    /** Возвращает маршрутизацию из активной подписки, удаляя ручную правку. */
    fun resetToPanel() = store.saveUserRouting(null)

    companion object {
        const val DEFAULT_GEO_IP =
            "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat"
        const val DEFAULT_GEO_SITE =
            "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat"
    }
}
