/*
 * Builds a small binary packet: a type byte, a zero byte, a 16-bit checksum, a 16-bit id, 16-bit
 * flags and then the payload. toBytes takes a fresh id from a shared counter on every call, fills
 * the buffer and computes the checksum over the whole packet last.
 */
package com.alsaro.net

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class DnsPacket(type: Byte, data: ByteArray?) {
    private var flags: Short = 0
    private var id: Short
    private val payload: ByteArray
    private val type: Byte
    private var autoId = true

    fun toBytes(): ByteBuffer {

        if (autoId){
            // Ids come from a process-wide counter, so every call, even on the same packet, gets a
            // new id; toShort wraps 32768 to -32768.
            id = idCounter.getAndIncrement().toShort()
        }

        val packetLen = 8 + payload.size
        val packet = ByteArray(packetLen)

        val wrap = ByteBuffer.wrap(packet)
        wrap.put(type)
        wrap.put(0.toByte())
        // These two bytes stay zero while the checksum is computed, then receive it.
        val csumPos = wrap.position()
        (wrap as Buffer).position(csumPos + 2)
        wrap.putShort(id)
        wrap.putShort(flags)

        wrap.put(payload)
        val csum = checksum(packet, packetLen)
        wrap.putShort(csumPos, csum)
        (wrap as Buffer).flip()
        return wrap
    }

    companion object {
        private val idCounter = AtomicInteger().apply { set(0) }
        /**
         * Ones'-complement sum of 16-bit big-endian words, with even-index bytes as high halves
         * and odd-index ones as low, folding carries after each add. Example: bytes 01 02 03 04
         * sum to 0x0406 and invert to 0xFBF9.
         */
        fun checksum(buf: ByteArray, length: Int): Short {
            var sum = 0
            var i = 0
            while (i < length) {
                sum += (buf[i].toInt() and 0xFF) shl 8
                sum = (sum and 0xFFFF) + (sum shr 16)
                i += 2
            }
            i = 1
            while (i < length) {
                sum += buf[i].toInt() and 0xFF
                sum = (sum and 0xFFFF) + (sum shr 16)
                i += 2
            }
            sum = (sum and 0xFFFF) + (sum shr 16)
            sum = sum.inv()
            return sum.toShort()
        }

    }

    init {
        if (data != null && data.size > 65507) {
            throw IllegalArgumentException("Payload limited to 65507")
        }
        this.type = type
        payload = if (data != null) data else ByteArray(0)
        id = 3515.toShort()
    }
}
