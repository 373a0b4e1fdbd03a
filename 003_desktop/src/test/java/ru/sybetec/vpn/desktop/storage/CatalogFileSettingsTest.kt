/*
 * Checks that CatalogFileSettings stores the "catalog.v1" value in its own JSON file and passes
 * every other key to a delegate Settings, while reporting both together through keys, get, remove
 * and clear. It also checks that a catalog still held in the delegate is moved into the file the
 * first time it is read.
 */
package ru.sybetec.vpn.desktop.storage

import com.russhwolf.settings.PropertiesSettings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CatalogFileSettingsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * An in-memory delegate, so the test can see exactly which keys reached it.
     */
    private val delegate = PropertiesSettings(Properties())
    /**
     * The storage folder does not exist yet; the first write must create it.
     */
    private val file get() = dir.resolve("storage/catalog.json")

    @Test
    fun `the catalog goes to its file and every other key to the delegate`() {
        val settings = CatalogFileSettings(delegate, file)
        settings.putString("catalog.v1", "[{\"name\":\"Пример\"}]")
        settings.putString("hwid", "abc")
        settings.putInt("interval", 6)

        assertEquals("[{\"name\":\"Пример\"}]", Files.readString(file))
        assertFalse(delegate.hasKey("catalog.v1"))
        assertEquals("abc", delegate.getStringOrNull("hwid"))
        assertEquals(6, delegate.getInt("interval", 0))
        // keys merges the delegate's keys with the catalog key when the file exists.
        assertEquals(setOf("catalog.v1", "hwid", "interval"), settings.keys)
        assertEquals("[{\"name\":\"Пример\"}]", settings.getString("catalog.v1", ""))
        // Only the file itself is left in its folder, readable by the owner alone.
        assertEquals(listOf(file), Files.list(file.parent).use { it.toList() })
        // The permission checks run only on POSIX file stores and are skipped elsewhere.
        if (Files.getFileStore(file.parent).supportsFileAttributeView("posix")) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.parent)))
        }

        settings.remove("catalog.v1")
        // Removing the catalog deletes its file and leaves the other keys in place.
        assertFalse(Files.exists(file))
        assertNull(settings.getStringOrNull("catalog.v1"))
        assertEquals("abc", settings.getString("hwid", ""))
        settings.putString("catalog.v1", "[]")
        // clear removes both the file and every delegate key.
        settings.clear()
        assertFalse(Files.exists(file))
        assertTrue(delegate.keys.isEmpty())
    }

    @Test
    fun `a catalog still kept in the delegate moves into the file on first read`() {
        delegate.putString("catalog.v1", "[1,2]")
        val settings = CatalogFileSettings(delegate, file)
        // hasKey already reports the catalog while it is still only in the delegate.
        assertTrue(settings.hasKey("catalog.v1"))

        assertEquals("[1,2]", settings.getStringOrNull("catalog.v1"))
        assertEquals("[1,2]", Files.readString(file))
        // The first read writes the value to the file and deletes it from the delegate.
        assertFalse(delegate.hasKey("catalog.v1"))
        // A new instance with an empty delegate finds the catalog in the file alone.
        assertEquals("[1,2]", CatalogFileSettings(PropertiesSettings(Properties()), file).getString("catalog.v1", ""))
    }
}
