/*
 * Runs one UDP probe on a background executor and logs the round trip. probe returns at once, and
 * the result only reaches the log.
 */
package com.alsaro.net

import android.os.AsyncTask
import com.alsaro.AppLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.time.Instant

/**
 * Sends an echo packet (DnsPacket type 8) to an address's UDP echo port and logs the answer, or the
 * failure after 3 s without one.
 */
class DnsProbe(private val port: Int = 7) {
    fun probe(address: String) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = 3000
                    val packet = DnsPacket(8, null).toBytes()
                    val startTime = Instant.now()
                    socket.send(DatagramPacket(packet.array(), packet.limit(), InetAddress.getByName(address), port))
                    val answer = DatagramPacket(ByteArray(1500), 1500)
                    socket.receive(answer)
                    val duration = Duration.between(startTime, Instant.now()).toMillis()
                    // The 1500-byte buffer is trimmed to the received length before it is compared
                    // with the sent bytes.
                    val echoed = answer.data.copyOf(answer.length).contentEquals(packet.array())
                    AppLog.infoFor(this, "Probe $address: ${answer.length} bytes from ${answer.address.hostAddress}, echoed $echoed ($duration msec)")
                }
            } catch (e: Exception) {
                AppLog.errorFor(this, "Probe $address failed", e)
            }
        }
    }
}
