/*
 * Reads a byte array front to back through one shared offset, decoding length-prefixed varints and
 * copying fixed-length slices; finished reports when every byte is consumed.
 */
package ru.sybetec.vpn.core.subscription

/**
 * Последовательное чтение байтов: varint (длина задаётся двумя старшими битами первого байта)
 * и срезы заданной длины.
 */
internal class Reader(private val data: ByteArray) {
    private var offset = 0

    val finished: Boolean
        get() = offset == data.size

    fun varInt(): Long {
        require(offset < data.size)
        val first = data[offset++].toInt() and 0xff
        // The top two bits select 1, 2, 4 or 8 bytes in total; for example, 0x41 0x02 decodes to
        // (1 shl 8) or 2 = 258.
        val bytes = 1 shl (first ushr 6)
        require(bytes - 1 <= data.size - offset)
        var value = (first and 0x3f).toLong()
        repeat(bytes - 1) {
            value = (value shl 8) or (data[offset++].toLong() and 0xff)
        }
        return value
    }

    fun bytes(length: Long): ByteArray {
        // A negative length or one beyond the remaining bytes throws IllegalArgumentException
        // before the offset moves.
        require(length in 0..(data.size - offset).toLong())
        return data.copyOfRange(offset, offset + length.toInt()).also { offset += length.toInt() }
    }
}
