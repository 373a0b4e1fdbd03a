/*
 * Checks WindowsSingleInstance.acquireOrActivate. The first call for a directory returns an owner
 * handle. Later calls hand their import link, or a plain activation, to the owner, wait up to
 * timeoutMs for an acknowledgement and return null. The owner queues activations until
 * onActivation sets a listener, then delivers them in the order they arrived. The granted callback
 * receives a process id for every activation that was delivered.
 */
package ru.sybetec.vpn.desktop.windows

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.LinkedBlockingQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import ru.sybetec.vpn.desktop.startup.WindowsSingleInstance

class WindowsSingleInstanceTest {
    @TempDir
    lateinit var root: Path

    private val dir get() = root.resolve("instance")
    /**
     * Process ids passed to the callback, one per activation that was acknowledged.
     */
    private val granted = mutableListOf<Long>()

    /**
     * An 8 s default wait leaves room for the owner to acknowledge; the refusal case shortens it.
     */
    private fun acquire(vararg arguments: String, timeoutMs: Long = 8_000) =
        WindowsSingleInstance.acquireOrActivate(dir, arrayOf(*arguments), timeoutMs) { granted += it }

    @Test
    fun `a second start activates the first and hands it the import link`() {
        val first = assertNotNull(acquire("--autostart"))
        first.use {
            // The instance directory is created readable by its owner only.
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)))
            // Requests that come before a listener is set wait in arrival order.
            assertNull(acquire("--autostart", "sybetec://import/one"))
            // A start with no arguments sends a plain activation, which the listener sees as null.
            assertNull(acquire())
            val received = LinkedBlockingQueue<String>()
            first.onActivation { received += it ?: "plain activation" }
            // Only the first import link among the arguments is passed on; a TT link counts.
            assertNull(acquire("TT://import/two", "sybetec://ignored"))
            assertEquals(listOf("sybetec://import/one", "plain activation", "TT://import/two"), received.toList())
            // Each of the three acknowledged activations reports this process's id.
            assertEquals(List(3) { ProcessHandle.current().pid() }, granted)

            first.setActivationsEnabled(false)
            // With activations turned off, the second start gets no acknowledgement and fails
            // after 300 ms.
            val refused = assertFailsWith<IllegalStateException> { acquire("sybetec://import/three", timeoutMs = 300) }
            assertEquals("The running application did not acknowledge activation", refused.message)
        }
        // Once the owner closes, the next start owns the directory again.
        assertFalse(Files.exists(dir.resolve("activation.bin")))
        assertNotNull(acquire()).close()
    }

    @Test
    fun `only sybetec and tt links are import links`() {
        assertTrue(WindowsSingleInstance.isImportLink("sybetec://import/abc"))
        assertTrue(WindowsSingleInstance.isImportLink("TT://endpoint"))
        assertFalse(WindowsSingleInstance.isImportLink("https://example.com/sub"))
        assertFalse(WindowsSingleInstance.isImportLink("--autostart"))
    }
}
