package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.Serializable
import ru.sybetec.vpn.core.config.RoutingPolicy

/**
 * Корневая модель хранилища подписок.
 */
@Serializable
data class Catalog(
    val subscriptions: List<StoredSubscription> = emptyList(),
    val selectedNodeId: String? = null,
    val selectedSubscriptionId: String? = null,
    /**
     * Ключ последнего подключённого сервера.
     */
    val lastConnectedServerKey: String? = null,
    /**
     * Маршрутизация, заданная пользователем; null, если не задана.
     */
    val userRouting: RoutingPolicy? = null,
    /**
     * Переопределения маршрутизации по строковому ключу.
     */
    val routingOverrides: Map<String, RoutingPolicy> = emptyMap(),
)
