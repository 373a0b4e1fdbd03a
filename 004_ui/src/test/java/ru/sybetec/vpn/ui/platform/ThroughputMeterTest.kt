/*
 * Drives ThroughputMeter with a hand-set clock and counter snapshot. Each after() moves the clock,
 * replaces the counters (null means a missing reading) and takes one sample.
 */
package ru.sybetec.vpn.ui.platform

import kotlin.test.Test
import kotlin.test.assertEquals

class ThroughputMeterTest {
    private var now = 10_000_000L
    private var counters: TrafficCounters? = TrafficCounters(receivedBytes = 0, sentBytes = 0)
    private val meter = ThroughputMeter({ counters }, { now })

    private fun after(millis: Long, received: Long?, sent: Long = 0): ThroughputReading {
        now += millis
        counters = received?.let { TrafficCounters(it, sent) }
        return meter.sample()
    }

    @Test
    fun ratesComeFromCounterDifferences() {
        meter.start()

        // 3_145_728 B in 2 s is 1_572_864 B/s, which is 1.5 × 1_048_576 and is shown with a
        // decimal comma. 2_048 B in 2 s is 1_024 B/s, shown as 1 КБ/с.
        assertEquals(ThroughputReading("1,5 МБ/с", "1 КБ/с", "00:00:02"), after(2_000, 3_145_728, 2_048))
        assertEquals(ThroughputReading("500 Б/с", "0 Б/с", "00:00:04"), after(2_000, 3_146_728, 2_048))
        // A counter reset never shows as a negative rate.
        assertEquals("0 Б/с", after(1_000, 10).downloadRate)
        // A missing reading gives no rate, and neither does the sample after the gap.
        assertEquals(ThroughputReading(null, null, "00:00:06"), after(1_000, null))
        assertEquals(null, after(1_000, 20).downloadRate)
        // 30 − 20 over 1 s gives 10 B/s, once two readings follow each other again.
        assertEquals("10 Б/с", after(1_000, 30).downloadRate)
    }

    @Test
    fun uptimeContinuesTheSessionWhenItsStartIsKnown() {
        meter.start(connectedSinceMillis = now - 3_723_000)
        // 3_723_000 ms is 1 h 2 min 3 s, plus the 1 s step.
        assertEquals("01:02:04", after(1_000, 0).uptime)

        meter.start(connectedSinceMillis = now - 360_000_000)
        // 360_000_000 ms is 100 h, so the hours field widens past two digits.
        assertEquals("100:00:00", after(0, 0).uptime)
        // 1_048_575 / 1_024 is just under 1_024. It shows as 1023 КБ/с and is not rounded up to 1
        // МБ/с.
        assertEquals(listOf("1023 Б/с", "1 КБ/с", "1023 КБ/с"), listOf(1_023L, 1_024L, 1_048_575L).map(ThroughputMeter::formatRate))
    }
}
