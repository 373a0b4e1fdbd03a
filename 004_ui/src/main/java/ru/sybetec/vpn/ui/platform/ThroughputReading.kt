package ru.sybetec.vpn.ui.platform

/**
 * Both rates are null together; uptime is always present.
 */
data class ThroughputReading(
    /** `null` when no rate could be computed for this sample. */
    val downloadRate: String?,
    val uploadRate: String?,
    /** Session uptime, already formatted. */
    val uptime: String,
)
