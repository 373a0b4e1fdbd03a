package ru.sybetec.vpn.core.subscription

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import okio.Buffer

/**
 * Читает тело ответа ПОТОКОВО, считая байты, и бросает [ResponseTooLargeException],
 * как только их стало больше [limit] — НЕ выделяя буфер под весь ответ.
 */
suspend fun HttpResponse.boundedBytes(limit: Long): ByteArray {
    val channel = bodyAsChannel()
    val buffer = Buffer()
    // Each read takes at most 8 KiB.
    val chunk = ByteArray(8 * 1024)
    while (true) {
        val read = channel.readAvailable(chunk)
        if (read < 0L) break // канал закрыт — конец тела
        // Checked before writing, so the buffer never holds more than limit bytes; a body of
        // exactly limit bytes is accepted.
        if (buffer.size + read > limit) throw ResponseTooLargeException()
        buffer.write(chunk, 0, read)
    }
    return buffer.readByteArray()
}
