/*
 * Checks UpdateManifest.newer and versionCodeOf. newer reads a JSON manifest and returns an
 * UpdateOffer only for a build newer than the installed one. versionCodeOf turns a dotted version
 * name into a comparable number. Unknown keys in the JSON are ignored. Bad sizes or hashes throw
 * IllegalArgumentException instead of returning an offer.
 */
package ru.sybetec.vpn.core.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class UpdateManifestTest {
    private val hash = "ab".repeat(32)

    /**
     * When sha256 is null the key is left out of the JSON entirely.
     */
    private fun body(versionCode: Long, size: Long = 1000, sha256: String? = hash) =
        """{"update":{"versionCode":$versionCode,"versionName":"0.3.10","size":$size,"url":"https://u.example/app.exe",""" +
            (sha256?.let { "\"sha256\":\"$it\"," } ?: "") + """"extra":1},"server":"x"}"""

    @Test
    fun offersOnlyNewerBuilds() {
        assertEquals(UpdateOffer(310, "0.3.10", size = 1000, url = "https://u.example/app.exe", sha256 = hash),
            UpdateManifest.newer(body(310), installed = 309, maxSize = 1000))
        // An equal version code gives no offer, and so does a manifest with no update object.
        assertNull(UpdateManifest.newer(body(310), installed = 310, maxSize = 1000))
        assertNull(UpdateManifest.newer("""{"server":"x"}""", installed = 0, maxSize = 1000))
    }

    @Test
    fun rejectsBadSizeAndHash() {
        // Size must be above zero and at most maxSize, and a malformed hash fails. A missing hash
        // fails only with requireHash, and is otherwise returned as null.
        assertFailsWith<IllegalArgumentException> { UpdateManifest.newer(body(2, size = 0), 1, 1000) }
        assertFailsWith<IllegalArgumentException> { UpdateManifest.newer(body(2, size = 1001), 1, 1000) }
        assertFailsWith<IllegalArgumentException> { UpdateManifest.newer(body(2, sha256 = "xyz"), 1, 1000) }
        assertFailsWith<IllegalArgumentException> { UpdateManifest.newer(body(2, sha256 = null), 1, 1000, requireHash = true) }
        assertNull(UpdateManifest.newer(body(2, sha256 = null), 1, 1000)?.sha256)
    }

    @Test
    fun versionNamesMapToComparableCodes() {
        // Each part weighs 10000, 100 and 1: 0.3.10 gives 0*10000+3*100+10 = 310, and 1.2.3 gives
        // 10203. A lone 1 gives 10000, and surrounding spaces are trimmed.
        assertEquals(listOf(310L, 10_000L, 10_203L), listOf("0.3.10", "1", " 1.2.3 ").map(UpdateManifest::versionCodeOf))
        // All of these must throw: more than three parts, a part of 100 or more, a non-digit, or
        // an empty name.
        listOf("1.2.3.4", "1.100", "1.a", "").forEach { name ->
            assertFails(name) { UpdateManifest.versionCodeOf(name) }
        }
    }
}
