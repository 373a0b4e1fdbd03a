/*
 * Renders one subscription row of a lazy list by index. It reads the item from items, marks the
 * row as refreshing when its id matches the state, and builds refresh and open callbacks from
 * actions. Delete gets a confirmation object built around the shared confirming state instead of a
 * direct action call. All three callbacks go to SubscriptionCard.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.sybetec.vpn.ui.state.SubscriptionUi
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

private class SubscriptionItemContent(
    private val items: List<Any>,
    private val state: SubscriptionsUiState,
    private val actions: SubscriptionsActions,
    private val confirming: MutableState<SubscriptionUi?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if items holds anything other than SubscriptionUi.
        val subscription = items[index] as SubscriptionUi
        // Only the card whose id equals refreshingId is shown as refreshing.
        val isRefreshing = state.refreshingId == subscription.id
        // Keyed on actions and subscription, so a changed subscription value rebuilds both
        // callbacks.
        val onRefresh = remember(actions, subscription) { RefreshAction(actions, subscription) }
        val onOpen = remember(actions, subscription) { OpenAction(actions, subscription) }
        // Keyed on subscription only, so confirming stays from the first composition.
        val onDelete = remember(subscription) { ConfirmAction(subscription, confirming) }
        SubscriptionCard(
            subscription,
            isRefreshing,
            onRefresh,
            onOpen,
            onDelete,
        )
    }
}
