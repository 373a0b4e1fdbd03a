package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/** Состояние экрана подписок. */
@Immutable
data class SubscriptionsUiState(
    /** Показывать ли пояснение о провайдере. */
    val showProviderExplanation: Boolean = false,
    val subscriptions: List<SubscriptionUi> = emptyList(),
    /** id подписки, у которой сейчас идёт refresh — null ⇒ ничего. */
    val refreshingId: String? = null,
)
