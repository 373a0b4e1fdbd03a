package ru.sybetec.vpn.ui

import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.state.LatencyUi

/**
 * Переносит результаты пинга, хранящиеся по id узла, на selectionId узлов каждой подписки.
 */
fun Map<String, LatencyUi>.forSubscriptions(store: SubscriptionStore): Map<String, LatencyUi> =
    buildMap {
        // Nodes without a ping result are skipped; one node in several subscriptions gets an entry
        // per selectionId.
        store.subscriptions.forEach { sub ->
            sub.nodes.forEach { node ->
                this@forSubscriptions[SubscriptionStore.nodeId(node)]?.let {
                    put(SubscriptionStore.nodeSelectionId(sub, node), it)
                }
            }
        }
    }
