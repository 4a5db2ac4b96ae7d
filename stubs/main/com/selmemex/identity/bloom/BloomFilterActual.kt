/*
 * Stand-in for the maker's bloom filter library (com.selmemex.identity.bloom), which can't be had.
 * A plain bloom filter over the file's bytes:
 *  - bit i is (data[i / 8] >> (i % 8)) & 1, and m = 8 * data.size bits;
 *  - k = max(1, round(m / inputSize * ln 2)) positions per value;
 *  - h1 and h2 are the first two 4-byte big-endian words of SHA-256(salt + value), UTF-8;
 *  - position i (0 until k) is |h1 + i * h2| mod m, computed in 64 bits.
 * accuracy is the filter's declared accuracy (1 - false positive rate); the bits alone decide.
 */
package com.selmemex.identity.bloom

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

class BloomFilterActual(
    private val data: ByteArray,
    private val salt: String,
    inputSize: Int,
    val accuracy: Double
) {
    private val bitCount = 8L * data.size
    private val hashCount = maxOf(1, (bitCount.toDouble() / inputSize.coerceAtLeast(1) * ln(2.0)).roundToInt())

    fun exists(value: String): Boolean {
        if (bitCount == 0L) return false
        val digest = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest((salt + value).toByteArray()))
        val h1 = digest.getInt(0).toLong()
        val h2 = digest.getInt(4).toLong()
        return (0 until hashCount).all { i ->
            val position = abs(h1 + i * h2) % bitCount
            (data[(position / 8).toInt()].toInt() shr (position % 8).toInt()) and 1 == 1
        }
    }
}
