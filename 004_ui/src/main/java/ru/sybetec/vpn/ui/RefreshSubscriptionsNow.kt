package ru.sybetec.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay

/**
 * Останавливает предыдущую проверку подписок, затем раз в минуту
 * обновляет подписки, которым пора обновиться.
 */
internal suspend fun CoroutineScope.refreshSubscriptionsNow(running: Job?, model: SybetecViewModel) {
    // Joins after cancelling, so the old loop has fully stopped before this one starts.
    running?.cancelAndJoin()
    while (true) {
        model.refreshDueSubscriptions()
        delay(60_000L)
    }
}
