package ru.sybetec.vpn.core.subscription

/**
 * Расписание автообновления подписок: хранит только последнюю неудачную попытку каждого URL,
 * повтор после неё — не раньше чем через 30 минут.
 */
class SubscriptionRefreshSchedule {
    private val attempts = mutableMapOf<String, Long>()

    fun due(subscriptions: List<StoredSubscription>, hours: Int, now: Long): List<String> {
        // Forget attempts for URLs no longer listed, so the map stays bounded.
        attempts.keys.retainAll(subscriptions.map { it.url }.toSet())
        // Example: hours = 6 needs 21,600 s since fetch. A failure delays the URL 1,800 s.
        // Duplicate URLs appear once.
        return subscriptions
            .filter { subscription ->
                subscription.url.startsWith("https://", ignoreCase = true) &&
                    now - subscription.fetchedAtEpochSeconds >= hours * 3_600L &&
                    (attempts[subscription.url]?.let { now - it >= 1_800L } ?: true)
            }
            .map { it.url }
            .distinct()
    }

    fun failed(url: String, now: Long) {
        attempts[url] = now
    }
}
