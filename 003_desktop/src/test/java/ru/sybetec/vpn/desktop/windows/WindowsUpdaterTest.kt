/*
 * Checks the Windows installer updater against a per-test temporary folder and the user
 * preferences node that it reads. Fixed installer bytes and their SHA-256 hex sum build offers for
 * version code 130 and up. setup(code) names the installer file for a code inside the updates
 * folder. The tests cover the unsupported-platform path, when a file on disk counts as downloaded,
 * which download addresses are refused, skip rules, the six-hour check interval, size formatting
 * and folder cleanup. forget clears the two preference keys after each test, because the node
 * outlives the temporary folder.
 */
package ru.sybetec.vpn.desktop.windows

import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import ru.sybetec.vpn.core.update.UpdateOffer
import ru.sybetec.vpn.desktop.update.DesktopUpdates
import ru.sybetec.vpn.desktop.update.UpdateCheckState
import ru.sybetec.vpn.desktop.update.WindowsUpdater

/**
 * Each test gets a fresh instance, so the lazy updater and the temporary folder are new for each
 * test, while the preferences node is shared.
 */
class WindowsUpdaterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, not a stored value, so it is read only after JUnit has injected dir.
     */
    private val updates get() = dir.resolve("updates").toFile()
    /**
     * Lazy because dir is lateinit and is injected after construction; an eager initializer would
     * read dir before it is set and throw.
     */
    private val updater by lazy { WindowsUpdater("1.2.0", updates) }
    /**
     * The timing test writes lastCheck here directly and expects dueForCheck to see it, so it
     * relies on the updater reading this same node.
     */
    private val preferences = Preferences.userRoot().node("ru/sybetec/vpn/updates")
    private val content = "installer bytes".toByteArray()
    /**
     * Lowercase hex with two digits per byte, giving 64 characters for the 32-byte digest; offers
     * carry it by default.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }

    /**
     * The defaults describe a valid offer: version code 130, the real content size and sum, and a
     * bare .exe file name that download accepts.
     */
    private fun offer(code: Long = 130, url: String = "SYBETEC-APP-Setup.exe", sha256: String? = sha, mandatory: Boolean = false) =
        UpdateOffer(code, "1.3.0", size = content.size.toLong(), url = url, sha256 = sha256, mandatory = mandatory)

    /**
     * Creates only the folder, not the file, so each test decides whether to write the file and
     * what to put in it.
     */
    private fun setup(code: Long) = File(updates, "SYBETEC-APP-Setup-$code.exe").apply { parentFile.mkdirs() }

    @AfterTest
    fun forget() {
        preferences.remove("skippedVersion")
        preferences.remove("lastCheck")
    }

    @Test
    fun `off Windows nothing checks or polls`() = runBlocking {
        assertFalse(updater.supported)
        assertNull(updater.check())
        val desktop = DesktopUpdates(updater, "1.2.0") { error("no quit expected") }
        desktop.start()
        desktop.checkNow(manual = true)
        assertEquals(UpdateCheckState(supported = false), desktop.check.value)
        assertNull(desktop.window.value)
    }

    @Test
    fun `a downloaded installer counts only with the right size and sum`() = runBlocking {
        // A complete file with the right size and sum is reported as already downloaded, and
        // download returns it with a single progress report of 1.
        setup(130).writeBytes(content)
        assertEquals(setup(130), updater.downloaded(offer()))
        val progress = mutableListOf<Float>()
        assertEquals(setup(130), updater.download(offer()) { progress += it })
        assertEquals(listOf(1f), progress)

        // A short file is left to be resumed; a full one with a wrong sum or none is deleted.
        setup(131).writeBytes(content.copyOf(4))
        assertNull(updater.downloaded(offer(131)))
        assertTrue(setup(131).exists())
        setup(132).writeBytes(content)
        // A well-formed sum that does not match the content marks the file as corrupt, so the file
        // is removed.
        assertNull(updater.downloaded(offer(132, sha256 = "00".repeat(32))))
        assertFalse(setup(132).exists())
        setup(133).writeBytes(content)
        // An offer without a sum cannot be verified, and it is handled like a wrong sum.
        assertNull(updater.downloaded(offer(133, sha256 = null)))
        assertFalse(setup(133).exists())
    }

    @Test
    fun `download refuses another host, plain http and anything but an exe`() = runBlocking {
        for ((url, message) in listOf(
            "https://mirror.example/SYBETEC-APP-Setup.exe" to "Недоверенный адрес обновления",
            "http://updates.example/releases/windows/SYBETEC-APP-Setup.exe" to "Недоверенный адрес обновления",
            "SYBETEC-APP-Setup.msi" to "Обновление должно быть установщиком .exe",
        )) {
            // Each case must fail with exactly the listed message, so changing either message text
            // breaks this test.
            val failure = assertFailsWith<IllegalArgumentException> { updater.download(offer(url = url)) {} }
            assertEquals(message, failure.message)
        }
    }

    @Test
    fun `skips, check timing, sizes and cleanup`() {
        // Skips are matched by version code, and a mandatory offer never reads as skipped, even
        // for a skipped code.
        updater.skip(offer(140))
        assertTrue(updater.skipped(offer(140)))
        assertFalse(updater.skipped(offer(141)))
        assertFalse(updater.skipped(offer(140, mandatory = true)))
        // Skipping a mandatory offer is not recorded, so the earlier skip of 140 still holds.
        updater.skip(offer(142, mandatory = true))
        assertTrue(updater.skipped(offer(140)))

        val now = 1_000_000_000_000L
        // With no lastCheck stored, a check is always due.
        assertTrue(updater.dueForCheck(now))
        preferences.putLong("lastCheck", now)
        // The interval is six hours in milliseconds and its bound is inclusive: one millisecond
        // short is not due, and exactly six hours is due.
        assertFalse(updater.dueForCheck(now + 6 * 3_600_000L - 1))
        assertTrue(updater.dueForCheck(now + 6 * 3_600_000L))
        // A clock earlier than the stored time also counts as due.
        assertTrue(updater.dueForCheck(now - 1))

        // Sizes are shown in mebibytes with one decimal and a comma: 1_572_864 / 1_048_576 = 1.5,
        // which is shown as 1,5.
        assertEquals("1,5 МБ", WindowsUpdater.formatSize(1_572_864))
        assertEquals("0,0 МБ", WindowsUpdater.formatSize(0))

        // Cleanup for an offer keeps that code's installer and its .part file. It removes other
        // codes, including 1500, whose name only starts like 150, and any file that is not an
        // installer.
        val kept = listOf(setup(150), File(updates, "SYBETEC-APP-Setup-150.exe.part"))
        val dropped = listOf(setup(149), File(updates, "SYBETEC-APP-Setup-1500.exe"), File(updates, "notes.txt"))
        (kept + dropped).forEach { it.writeText("x") }
        updater.cleanup(offer(150))
        assertEquals(kept.map { it.name }.sorted(), updates.list()!!.sorted())
        // Without an offer, nothing is kept.
        updater.cleanup()
        assertEquals(emptyList(), updates.list()!!.toList())
    }
}
