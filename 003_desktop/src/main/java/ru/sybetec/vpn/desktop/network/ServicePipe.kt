/*
 * Sends one UTF-8 line to the service and returns the first line of its reply. The request goes
 * into a named pipe opened as an asynchronous file channel. One deadline covers every write and
 * read: timeLeft turns the remaining time into each get() timeout and fails once it runs out.
 * Failures while opening are wrapped in Unavailable, so callers can tell a missing service from a
 * timeout, a closed pipe or an oversized reply.
 */
package ru.sybetec.vpn.desktop.network

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousFileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit

/** Short-lived text exchanges with the Windows system service over a named pipe. */
object ServicePipe {
    const val PATH: String = """\\.\pipe\aibat-vpn"""

    private const val MAX_REPLY: Int = 128 * 1024

    class Unavailable(cause: Throwable) : Exception(cause)

    fun exchange(line: String, timeoutMs: Long, path: String = PATH): String {
        val channel = try {
            AsynchronousFileChannel.open(Path.of(path), StandardOpenOption.READ, StandardOpenOption.WRITE)
        } catch (failure: Exception) {
            throw Unavailable(failure)
        }
        channel.use { pipe ->
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            val request = ByteBuffer.wrap("$line\n".toByteArray(Charsets.UTF_8))
            while (request.hasRemaining()) {
                // A single write may send only part of the buffer, so the loop repeats until every
                // byte is written.
                pipe.write(request, 0).get(timeLeft(deadline), TimeUnit.MILLISECONDS)
            }
            val reply = ByteArrayOutputStream()
            val chunk = ByteBuffer.allocate(8192)
            while (true) {
                chunk.clear()
                val count = pipe.read(chunk, 0).get(timeLeft(deadline), TimeUnit.MILLISECONDS)
                check(count >= 0) { "Служба закрыла соединение" }
                val bytes = chunk.array()
                // Only the bytes before the first newline are kept, and anything after it in the
                // chunk is dropped. For example, "ok\nx" yields "ok".
                val newline = (0 until count).firstOrNull { bytes[it] == '\n'.code.toByte() }
                reply.write(bytes, 0, newline ?: count)
                // The size is checked after appending, so the reply fails only once it exceeds 128
                // KiB.
                check(reply.size() <= MAX_REPLY) { "Ответ службы слишком большой" }
                if (newline != null) return reply.toString(Charsets.UTF_8)
            }
        }
    }

    private fun timeLeft(deadline: Long): Long {
        // toMillis truncates, so less than 1 ms remaining counts as 0 and fails the check.
        val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
        check(left > 0) { "Служба не ответила" }
        return left
    }
}
