package ru.sybetec.vpn.ui.platform

/** Raw byte counters. Differences are turned into rates. */
data class TrafficCounters(
    val receivedBytes: Long,
    val sentBytes: Long,
)
