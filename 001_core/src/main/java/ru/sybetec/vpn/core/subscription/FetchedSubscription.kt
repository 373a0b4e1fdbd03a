package ru.sybetec.vpn.core.subscription

import ru.sybetec.vpn.core.model.ProxyNode

/** Результат разбора ответа подписки. */
data class FetchedSubscription(
    val nodes: List<ProxyNode>,
    /** Профиль Remnawave из подписки. */
    val profile: RemnawaveProfile,
)
