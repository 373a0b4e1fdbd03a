/*
 * Checks SubscriptionRefreshSchedule, whose due picks the subscription URLs to refetch and whose
 * failed delays a URL after an error. Times here are in seconds, so a 6-hour interval is 21,600.
 */
package ru.sybetec.vpn.core.subscription

import kotlin.test.Test
import kotlin.test.assertEquals

class SubscriptionRefreshScheduleTest {
    private fun sub(url: String, fetchedAt: Long) = StoredSubscription(url, url, emptyList(), RemnawaveProfile(), fetchedAt)

    @Test
    fun dueWhenOlderThanIntervalOverHttpsOnlyAndOnce() {
        val list = listOf(
            sub("https://a", 0), sub("https://a", 0), sub("https://fresh", 10_000), sub("http://plain", 0), sub("tt://?x", 0),
        )
        assertEquals(listOf("https://a"), SubscriptionRefreshSchedule().due(list, hours = 6, now = 21_600))
        assertEquals(emptyList<String>(), SubscriptionRefreshSchedule().due(list, hours = 6, now = 21_599))
    }

    @Test
    fun failedUrlWaitsHalfAnHourAndIsForgottenWhenRemoved() {
        val schedule = SubscriptionRefreshSchedule()
        val list = listOf(sub("https://a", 0), sub("https://b", 0))
        schedule.failed("https://a", now = 100_000)
        assertEquals(listOf("https://b"), schedule.due(list, 2, now = 101_799))
        assertEquals(listOf("https://a", "https://b"), schedule.due(list, 2, now = 101_800))
        schedule.failed("https://b", now = 200_000)
        schedule.due(listOf(sub("https://a", 0)), 2, now = 200_001)
        assertEquals(listOf("https://a", "https://b"), schedule.due(list, 2, now = 200_002))
    }
}
