/*
 * Keeps the value for the catalog key in its own file and passes every other key to the wrapped
 * settings. A read falls back to the delegate and moves any value it finds there into the file. A
 * write goes to a temp file, is forced to disk, and is moved into place atomically before the
 * delegate copy is dropped. getStringOrNull, putString and remove share the object's monitor.
 */
package ru.sybetec.vpn.desktop.storage

import com.russhwolf.settings.Settings
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.text.Charsets

/**
 * Stores the catalog entry in its own file; every other key goes to [delegate].
 */
class CatalogFileSettings(
    private val delegate: Settings,
    private val file: Path,
) : Settings by delegate {
    private val catalogKey = "catalog.v1"

    @Synchronized
    override fun getStringOrNull(key: String): String? {
        if (key != catalogKey) return delegate.getStringOrNull(key)
        // Once the file exists, any value still left in the delegate is ignored.
        if (Files.exists(file)) return Files.readString(file)
        // Move a value still kept in the delegate over to the file.
        val legacy = delegate.getStringOrNull(key) ?: return null
        // This call writes the file and then removes the delegate entry, so later reads are served
        // from the file.
        putString(key, legacy)
        return legacy
    }

    override fun getString(key: String, defaultValue: String): String =
        getStringOrNull(key) ?: defaultValue

    @Synchronized
    override fun putString(key: String, value: String) {
        if (key != catalogKey) {
            delegate.putString(key, value)
            return
        }
        Files.createDirectories(file.parent)
        // Owner-only permissions are applied only where the file store has a POSIX view; elsewhere
        // the default permissions apply.
        val posix = Files.getFileStore(file.parent).supportsFileAttributeView("posix")
        if (posix) Files.setPosixFilePermissions(file.parent, PosixFilePermissions.fromString("rwx------"))
        val temp = if (posix) {
            Files.createTempFile(file.parent, "catalog-", ".tmp", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } else {
            Files.createTempFile(file.parent, "catalog-", ".tmp")
        }
        // Write to a temp file and move it into place atomically.
        try {
            FileChannel.open(temp, StandardOpenOption.WRITE).use { channel ->
                val bytes = ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8))
                // A single write may not drain the buffer, so it loops until no bytes remain.
                while (bytes.hasRemaining()) channel.write(bytes)
                // Flushes the content and metadata before the move, so the file never becomes
                // visible half-written.
                channel.force(true)
            }
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Runs only after a successful move, so a failed write keeps the delegate copy.
            delegate.remove(key)
        } finally {
            // After a successful move the temp path is gone, so this deletes only a file left
            // behind by a failure.
            Files.deleteIfExists(temp)
        }
    }

    override fun hasKey(key: String): Boolean =
        if (key == catalogKey) Files.exists(file) || delegate.hasKey(key) else delegate.hasKey(key)

    override val keys: Set<String>
        get() = delegate.keys + (if (Files.exists(file)) setOf(catalogKey) else emptySet<String>())

    @Synchronized
    override fun remove(key: String) {
        if (key == catalogKey) Files.deleteIfExists(file)
        delegate.remove(key)
    }

    override fun clear() {
        // Deletes the file and any delegate copy of the catalog entry.
        remove(catalogKey)
        delegate.clear()
    }
}
