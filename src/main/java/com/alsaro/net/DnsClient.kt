/*
 * Resolves a host's A record against a chosen DNS server with the dnsjava library, off the main
 * thread, and logs the outcome. runTest builds a client whose callback is displayResults and runs
 * doQuery on a shared cached thread pool. doQuery hands the first returned address back on the
 * main thread.
 */
package com.alsaro.net

import com.alsaro.AppLog
import com.alsaro.util.MainThreadTask
import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.xbill.DNS.ARecord
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

class DnsClient private constructor(
    private val server: String?,
    private val target: String,
    private val callback: (_server: String, _target: String, _responseIp: InetAddress?) -> Unit
) {companion object{
    private val executor: Executor = Executors.newCachedThreadPool()

    private fun displayResults(dnsServer: String, target: String, responseIp: InetAddress?){
        if (responseIp == null) {
            AppLog.infoFor(this, "DNS: no entries returned, for $target, using $dnsServer")
            return
        };
        AppLog.infoFor(this, "DNS: ${responseIp.hostAddress} returned, for $target, using $dnsServer")
    }

    fun runTest(dnsServer: String, targeturl: String){
        val test = DnsClient(dnsServer, targeturl, this::displayResults);
        executor.execute(test::doQuery)
    }
}
    private fun doQuery() {

        try {

            val lookup = Lookup(target)

            // runTest always supplies a server; the loopback fallback covers only a null one.
            val resolver = if(server != null) SimpleResolver(server) else SimpleResolver("127.0.0.1")

            lookup.setResolver(resolver)

            // Shadows the server property: the callback gets the resolver's address as text, not
            // the string passed in.
            val server = resolver.address.address.hostAddress


            val records = lookup.run()
            // Lookup.run gives null when nothing resolves, so address becomes null and
            // displayResults logs that no entries came back.
            val zoneResult = records?.getOrNull(0)

            val result = (zoneResult) as ARecord?

            val address = result?.address

            MainThreadTask.runOnMainThread { callback(server, target, address) }

        } catch (e: Exception) {
            AppLog.errorFor(this, "Unable to make dns query to $server for $target", e);
        }

    }


}
