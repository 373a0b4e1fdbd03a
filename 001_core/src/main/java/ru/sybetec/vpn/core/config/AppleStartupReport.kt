/*
 * Decodes a JSON startup status report into a data class whose fields default when absent, and
 * derives a download progress fraction from its byte counts.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class AppleStartupReport(
    val stage: String = "Core",
    val detail: String? = null,
    val warning: String? = null,
    val geoReady: Boolean? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = -1,
    val usesBundledGeo: Boolean = false,
    val geoUpdateReady: Boolean = false,
    val geoRefreshPending: Boolean = false,
    val killSwitchBlocking: Boolean = false,
    val killSwitchState: String? = null,
    val killSwitchFailure: String? = null,
) {
    /**
     * Null when the total is unknown (zero or the default -1); for example 50 of 200 bytes gives
     * 0.25, and a download count above the total is clamped to 1.0.
     */
    val progress: Float?
        get() = if (totalBytes > 0L) {
            (downloadedBytes.coerceAtLeast(0L).toDouble() / totalBytes.toDouble())
                .coerceIn(0.0, 1.0)
                .toFloat()
        } else {
            null
        }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }

        fun parse(raw: String): AppleStartupReport? {
            // Input longer than 8192 characters is rejected unparsed, and malformed JSON also
            // yields null instead of throwing.
            if (raw.length > 8 * 1024) return null
            return runCatching {
                json.decodeFromString<AppleStartupReport>(raw)
            }.getOrNull()
        }
    }
}
