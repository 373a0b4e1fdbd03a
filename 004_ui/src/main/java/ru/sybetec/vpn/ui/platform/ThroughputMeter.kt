package ru.sybetec.vpn.ui.platform

/**
 * Keeps the latest byte counters between polls and converts their difference
 * into rates. [counters] may return null on any given tick.
 */
class ThroughputMeter(
    private val counters: () -> TrafficCounters?,
    private val nowMillis: () -> Long,
) {
    private var startedAt: Long = 0L
    private var previous: TrafficCounters? = null
    private var previousAt: Long = 0L

    /**
     * Uptime продолжает фактическую сессию, если известно время подключения;
     * иначе счётчик начинается с текущего момента.
     */
    fun start(connectedSinceMillis: Long? = null) {
        startedAt = connectedSinceMillis ?: nowMillis()
        previous = counters()
        previousAt = nowMillis()
    }

    fun sample(): ThroughputReading {
        val now = nowMillis()
        val current = counters()
        val before = previous
        val elapsed = now - previousAt
        // No rate without both readings or with zero elapsed time, which also keeps the division
        // below from hitting zero.
        val rates = if (current != null && before != null && elapsed > 0) {
            rate(current.receivedBytes - before.receivedBytes, elapsed) to
                rate(current.sentBytes - before.sentBytes, elapsed)
        } else null

        // A null reading is stored too, so the next sample gives no rate instead of one averaged
        // across the gap.
        previous = current
        previousAt = now
        return ThroughputReading(
            downloadRate = rates?.first,
            uploadRate = rates?.second,
            uptime = clock((now - startedAt).coerceAtLeast(0) / 1_000),
        )
    }

    private fun rate(deltaBytes: Long, elapsedMillis: Long): String {
        // A counter that went backwards, e.g. after a reset, counts as 0. Example: 3_145_728 bytes
        // over 2_000 ms gives 1_572_864 B/s.
        val perSecond = deltaBytes.coerceAtLeast(0) * 1_000 / elapsedMillis
        return formatRate(perSecond)
    }

    companion object {
        /** Human-readable rate with binary units, e.g. `1,4 МБ/с`. */
        fun formatRate(bytesPerSecond: Long): String = when {
            bytesPerSecond < 1_024 -> "$bytesPerSecond Б/с"
            bytesPerSecond < 1_048_576 -> "${bytesPerSecond / 1_024} КБ/с"
            else -> {
                // Truncates to one decimal: 1_572_864 * 10 / 1_048_576 = 15, shown as "1,5 МБ/с".
                val tenths = bytesPerSecond * 10 / 1_048_576
                "${tenths / 10},${tenths % 10} МБ/с"
            }
        }

        /** Elapsed time as `ЧЧ:ММ:СС`. */
        fun clock(totalSeconds: Long): String =
            "${(totalSeconds / 3_600).pad()}:${(totalSeconds % 3_600 / 60).pad()}:${(totalSeconds % 60).pad()}"

        /**
         * Only pads to two digits; 100 or more hours print in full.
         */
        private fun Long.pad(): String = toString().padStart(2, '0')
    }
}
