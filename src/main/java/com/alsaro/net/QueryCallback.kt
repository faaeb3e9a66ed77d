/*
 * Logs a DnsResolver answer with the milliseconds since the query started, or the error code and
 * message. Exceptions while logging are dropped, so neither callback throws.
 */
package com.alsaro.net

import android.net.DnsResolver
import com.alsaro.AppLog
import java.net.InetAddress
import java.time.Duration
import java.time.Instant

class QueryCallback(private val queryStartTime: Instant, private val hostname: String) : DnsResolver.Callback<List<InetAddress>> {

    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        try {
            // Time runs from when DnsQuery sent the query to when this callback runs.
            val duration = Duration.between(queryStartTime, Instant.now()).toMillis()
            AppLog.infoFor(this, "DNS  $hostname${answer.map { it.hostAddress }.joinToString()}($duration msec)")
        } catch (ignored: Exception) {
        }


    }

    override fun onError(error: DnsResolver.DnsException) {
        try {
            AppLog.errorFor(this, "DNS (${error.code})  $hostname: ${error.localizedMessage}", error)
        } catch (ignored: Exception) {
        }
    }
}
