/*
 * Sends a hostname query on the default network through Android's DnsResolver without caching the
 * answer; QueryCallback logs the result.
 */
package com.alsaro.net

import android.net.DnsResolver
import android.os.AsyncTask
import java.time.Instant

class DnsQuery {
    fun query(hostname: String) {
        val queryStartTime = Instant.now()
        val dnsResolver = DnsResolver.getInstance()
        dnsResolver.query(
            null, hostname, DnsResolver.FLAG_NO_CACHE_STORE, AsyncTask.THREAD_POOL_EXECUTOR, null,
            QueryCallback(queryStartTime, hostname)
        )
    }

}
