/*
 * Runs a set of DNS and network checks and logs the results. checkIfDue limits runAllChecks to
 * once per five minutes and honours a server option to skip it. runAllChecks starts asynchronous
 * lookups whose outcomes are logged by their callbacks, then logs local addresses at once.
 */
package com.alsaro.net

import android.os.Build
import com.alsaro.AppContext
import com.alsaro.AppCore
import com.alsaro.AppLog
import com.alsaro.faxreceive.R
import com.alsaro.util.AppUtils
import java.net.NetworkInterface
import java.time.Duration
import java.time.Instant

class NetworkChecker {
    companion object {
        @JvmStatic
        fun checkIfDue() {
            val lastOperationAt = AppCore.getInstance().networkCheckedAt.getValueOr(Instant.MIN)
            val minutesSinceLastOp = Duration.between(lastOperationAt, Instant.now()).toMinutes()
            if (minutesSinceLastOp < 5) {
                return
            }
            // Stamped before the skip option is read, so a skipped run also waits five minutes.
            AppCore.getInstance().networkCheckedAt.setNow()

            val dnsTestDisabled = AppUtils.toBoolean(AppCore.getInstance().serverOptionsPref.getValue("skipnetworktest"))
            if (dnsTestDisabled) {
                AppLog.infoFor(this, "skipping network test")
                return
            }
            runAllChecks()
        }

        @JvmStatic
        fun runAllChecks() {
            AppLog.infoFor(this, "Checking network");
            // Host names, probe addresses and the DNS server come from the netcheck_* setting.
            val res = AppContext.getInstance().resources
            val hosts = res.getStringArray(R.array.netcheck_hosts)
            // The platform DnsResolver needs API 29; those devices also pass the API 24 check
            // below, so each host is then looked up twice, once per resolver.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val queryObj = DnsQuery()
                hosts.forEach { queryObj.query(it) }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val probeObj = DnsProbe()
                res.getStringArray(R.array.netcheck_probes).forEach { probeObj.probe(it) }

                // third-party library
                hosts.forEach { DnsClient.runTest(res.getString(R.string.netcheck_dns_server), it) }
            }

            logLocalIp()
        }

        fun logLocalIp() {
            var foundLocalIp = false;
            try {
                val niEnumeration = NetworkInterface.getNetworkInterfaces()
                while (niEnumeration.hasMoreElements()) {
                    val ni = niEnumeration.nextElement()
                    val inetAddresses = ni.inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        // Only site-local addresses are logged; loopback and public addresses are
                        // passed over.
                        if (inetAddress!!.isSiteLocalAddress) {
                            foundLocalIp = true
                            AppLog.infoFor(this, "LocalIp " + inetAddress.hostAddress)
                        }
                    }
                }
            } catch (ex: Exception) {
                AppLog.errorFor(this, "LocalIp failed", ex)
            }

            // An exception thrown before any match also ends in this message, after the error log.
            if (!foundLocalIp) {
                AppLog.infoFor(this, "LocalIp not found")
            }
        }
    }
}
