/*
 * Keeps one running copy of the application per instance directory and lets a later launch hand
 * its import link to the running copy. A launch first tries to reach an existing owner through the
 * endpoint file. If that fails, it takes an exclusive lock on owner.lock, opens a loopback server
 * socket and publishes the port, pid and a random token. The worker thread then reads
 * token-checked requests and passes each link to the listener, or queues it until a listener is
 * set. close releases the socket, the endpoint file and the lock in that order.
 */
package ru.sybetec.vpn.desktop.startup

import com.sun.jna.Native
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.use

class WindowsSingleInstance private constructor(
    private val directory: Path,
    private val channel: FileChannel,
    private val lock: FileLock,
    private val server: ServerSocket,
    private val token: ByteArray,
) : AutoCloseable {
    /**
     * Set once; it ends the accept loop and makes close run only once.
     */
    private val closed = AtomicBoolean()
    /**
     * When false, requests are still read but answered with 0, so the sender's activate returns
     * false instead of the link being dropped silently.
     */
    private val accepting = AtomicBoolean(true)
    /**
     * Holds activations that arrive while no listener is set; null stands for a launch without a
     * link. The worker caps it at 32 entries.
     */
    private val pending = ArrayDeque<String?>()
    private var listener: ((String?) -> Unit)? = null
    private val monitor = Any()
    /**
     * Daemon thread, so it does not keep the JVM alive; acquireOrActivate starts it only after the
     * endpoint file is in place.
     */
    private val worker = Thread(::acceptRequests, "sybetec-window-activation").apply { isDaemon = true }

    fun setActivationsEnabled(enabled: Boolean) {
        accepting.set(enabled)
    }

    fun onActivation(handler: ((String?) -> Unit)?) {
        synchronized(monitor) {
            listener = handler
            if (handler != null) {
                // Draining under the same monitor the worker uses keeps queued links in arrival
                // order ahead of new ones. Passing null detaches the listener but keeps the queue.
                while (pending.isNotEmpty()) handler(pending.removeFirst())
            }
        }
    }

    // Request: magic, 32-byte token, link length, UTF-8 link; reply is a single byte (1 = accepted).
    private fun acceptRequests() {
        // Any exception in one connection is swallowed so the loop continues, including timeouts,
        // short reads and malformed UTF-8; after close shuts the server, accept throws and the
        // closed flag ends the loop.
        while (!closed.get()) {
            try {
                server.accept().use { socket ->
                    socket.soTimeout = 1_500
                    val input = DataInputStream(socket.getInputStream())
                    // Rejected requests get no reply byte, which the sender's read() sees as -1,
                    // meaning not accepted.
                    if (input.readInt() != MAGIC) return@use
                    val received = ByteArray(32).also(input::readFully)
                    // A matching token shows the caller could read the endpoint file in the
                    // private directory.
                    if (!MessageDigest.isEqual(token, received)) return@use
                    val length = input.readInt()
                    // Bounds the allocation to 0..65536 bytes and rejects negative lengths.
                    if (length !in 0..MAX_LINK_BYTES) return@use
                    val bytes = ByteArray(length).also(input::readFully)
                    // A fresh decoder throws on malformed bytes instead of substituting them, so
                    // invalid UTF-8 drops the request.
                    val link = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
                    // An empty link is a plain activation; any other link must carry an import
                    // prefix.
                    if (link.isNotEmpty() && !isImportLink(link)) return@use
                    val accepted = synchronized(monitor) {
                        if (closed.get() || !accepting.get() || pending.size >= 32) false else {
                            val value = link.ifEmpty { null }
                            // invoke returns a non-null Unit, so a present listener runs here on
                            // the worker thread while the monitor is held, and only a missing
                            // listener leads to queuing.
                            listener?.invoke(value) ?: pending.addLast(value)
                            true
                        }
                    }
                    socket.getOutputStream().write(if (accepted) 1 else 0)
                }
            } catch (e: Exception) {}
        }
    }

    override fun close() {
        // Only the first call proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        synchronized(monitor) { listener = null; pending.clear() }
        try {
            // Closing the server first makes a blocked accept throw; deleting the endpoint stops
            // later launches from connecting.
            server.close()
            Files.deleteIfExists(directory.resolve(ENDPOINT))
        } finally {
            // The channel is closed even if release throws.
            try { lock.release() } finally { channel.close() }
        }
    }

    companion object {
        /**
         * Also the first int of the endpoint file and of every request.
         */
        private const val MAGIC = 0x41494231
        private const val ENDPOINT = "activation.bin"
        private const val MAX_LINK_BYTES = 64 * 1024
        private val LOOPBACK = InetAddress.getByName("127.0.0.1")

        fun isImportLink(value: String): Boolean =
            value.startsWith("sybetec:", ignoreCase = true) || value.startsWith("tt:", ignoreCase = true)

        fun acquireOrActivate(
            directory: Path,
            arguments: Array<String>,
            timeoutMs: Long = 8_000,
            allowForeground: (Long) -> Unit = ::allowWindowActivation,
        ): WindowsSingleInstance? {
            // Only the first argument with an import prefix is forwarded; with none, the link is
            // empty and means plain activation.
            val link = arguments.firstOrNull(::isImportLink).orEmpty().toByteArray(Charsets.UTF_8)
            require(link.size <= MAX_LINK_BYTES) { "Subscription link is too long" }
            check(!Files.isSymbolicLink(directory)) { "Instance directory must not be a symbolic link" }
            // null tells the caller that an existing owner accepted the request.
            if (activate(directory, link, allowForeground)) return null
            privateDirectory(directory)
            // The retry window covers an owner that holds the lock but has not yet written the
            // endpoint, or is closing.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            do {
                val channel = FileChannel.open(
                    directory.resolve("owner.lock"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE,
                )
                // A lock already held inside this JVM counts as held elsewhere; other failures
                // close the channel and propagate.
                val lock = try { channel.tryLock() } catch (e: OverlappingFileLockException) { null } catch (failure: Exception) {
                    channel.close(); throw failure
                }
                if (lock != null) {
                    var server: ServerSocket? = null
                    try {
                        // Port 0 lets the system pick a free port.
                        server = ServerSocket(0, 32, LOOPBACK)
                        val token = ByteArray(32).also(SecureRandom()::nextBytes)
                        // Endpoint file: magic, port, owner pid, token (48 bytes), written atomically.
                        val temporary = Files.createTempFile(directory, "activation-", ".tmp")
                        try {
                            DataOutputStream(Files.newOutputStream(temporary)).use {
                                it.writeInt(MAGIC)
                                it.writeInt(server.localPort)
                                it.writeLong(ProcessHandle.current().pid())
                                it.write(token)
                            }
                            // The atomic move means a reader never sees a partly written file;
                            // activate also insists on exactly 48 bytes.
                            Files.move(
                                temporary,
                                directory.resolve(ENDPOINT),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        } finally {
                            // After a successful move the temporary file is gone, so this only
                            // cleans up after a failure.
                            Files.deleteIfExists(temporary)
                        }
                        return WindowsSingleInstance(directory, channel, lock, server, token).also { it.worker.start() }
                    } catch (failure: Exception) {
                        // Undoes the socket and lock so a failed setup leaves no owner behind.
                        server?.close(); lock.release(); channel.close(); throw failure
                    }
                }
                channel.close()
                // The lock may be held by an owner whose endpoint just became readable, so
                // activation is retried every 75 ms.
                if (activate(directory, link, allowForeground)) return null
                Thread.sleep(75)
            } while (System.nanoTime() < deadline)
            error("The running application did not acknowledge activation")
        }

        private fun activate(
            directory: Path,
            link: ByteArray,
            allowForeground: (Long) -> Unit,
        ): Boolean = try {
            val endpoint = directory.resolve(ENDPOINT)
            // 4 (magic) + 4 (port) + 8 (pid) + 32 (token) = 48.
            check(Files.size(endpoint) == 48L)
            DataInputStream(Files.newInputStream(endpoint)).use { metadata ->
                check(metadata.readInt() == MAGIC)
                val port = metadata.readInt()
                val pid = metadata.readLong()
                val token = ByteArray(32).also(metadata::readFully)
                check(port in 1..65_535 && pid > 0)
                // Grants the owner the right before connecting; a failure here must not block the
                // request.
                runCatching { allowForeground(pid) }
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(LOOPBACK, port), 1_500)
                    socket.soTimeout = 1_500
                    DataOutputStream(socket.getOutputStream()).apply {
                        writeInt(MAGIC)
                        write(token)
                        writeInt(link.size)
                        write(link)
                        flush()
                    }
                    // Only a reply of 1 counts; -1 (closed without reply), 0 or a timeout mean
                    // failure.
                    socket.getInputStream().read() == 1
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing endpoint file, returns false so the caller tries to
            // become the owner.
            false
        }

        private fun privateDirectory(path: Path) {
            Files.createDirectories(path)
            check(!Files.isSymbolicLink(path)) { "Instance directory must not be a symbolic link" }
            val acl = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
            // Where ACLs are supported, the list is replaced by one allow-all entry for the
            // current user, inherited by new files and subdirectories; otherwise the directory is
            // set to 0700.
            if (acl != null) {
                val user = path.fileSystem.userPrincipalLookupService
                    .lookupPrincipalByName(System.getProperty("user.name"))
                val entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(user)
                    .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                acl.acl = listOf(entry.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT).build())
            } else Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwx------"))
        }

        private fun allowWindowActivation(pid: Long) {
            // A no-op off Windows, or when the pid does not fit in an Int for toInt.
            if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true) || pid > Int.MAX_VALUE) return
            Native.load("user32", ActivationUser32::class.java).AllowSetForegroundWindow(pid.toInt())
        }
    }
}
