/*
 * Decodes an update server's JSON reply, keeps its offer only if its version code beats the
 * installed one, and checks the size and hash.
 */
package ru.sybetec.vpn.core.update

import kotlinx.serialization.json.Json

object UpdateManifest {
    private val json = Json { ignoreUnknownKeys = true }
    private val SHA256 = Regex("[0-9a-fA-F]{64}")

    /** Предложение обновления, если оно новее установленной сборки. Без [requireHash] сумма может отсутствовать. */
    fun newer(body: String, installed: Long, maxSize: Long, requireHash: Boolean = false): UpdateOffer? {
        val offer = json.decodeFromString<UpdateResponse>(body).update ?: return null
        if (offer.versionCode <= installed) return null

        require(offer.size in 1L..maxSize) { "Сервер обновлений прислал неверный размер" }
        // A present hash must be 64 hex digits; a missing one passes only when requireHash is
        // false.
        require(offer.sha256?.let { it.matches(SHA256) } ?: !requireHash) {
            "Сервер обновлений прислал неверную сумму"
        }
        return offer
    }

    /** "0.3.10" -> 310. */
    fun versionCodeOf(versionName: String): Long {
        val parts = versionName.trim().split('.').map { it.toLongOrNull() ?: error("Неверная версия «$versionName»") }
        require(parts.size in 1..3 && parts.drop(1).all { it in 0..99 }) { "Неверная версия «$versionName»" }
        // Pads short versions with zeros: "1.2" gives [1, 2, 0], so 10200.
        val (major, minor, patch) = parts + List(3 - parts.size) { 0L }
        return major * 10_000 + minor * 100 + patch
    }
}
