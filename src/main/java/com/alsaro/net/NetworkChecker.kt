package com.alsaro.net

import android.os.Build
import com.alsaro.AppCore
import com.alsaro.AppLog
import com.alsaro.util.AppUtils
import java.net.NetworkInterface
import java.time.Duration
import java.time.Instant

class NetworkChecker {
    companion object {
        @JvmStatic
        fun checkIfDue() {
            // Instant.MIN when never run, so the first call always proceeds.
            val lastOperationAt = AppCore.get().dateStoreB.getValueOr(Instant.MIN)
            val minutesSinceLastOp = Duration.between(lastOperationAt, Instant.now()).toMinutes()
            if (minutesSinceLastOp < 5) {
                return
            }
            // Stamped before the skip check, so a disabled test still restarts the 5-minute
            // window.
            AppCore.get().dateStoreB.setNow()

            val dnsTestDisabled = AppUtils.toBoolean(AppCore.get().bcsvroptmapPref.getValue("skipnetworktest"))
            if (dnsTestDisabled) {
                AppLog.warnFor(this, "skipping network test")
                return
            }
            runAllChecks()
        }

        @JvmStatic
        fun runAllChecks() {
            AppLog.infoFor(this, "Checking network");
            // DnsResolver requires API 29.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val queryObj = DnsQuery()
                // Queries are asynchronous; results are logged later, after runAllChecks has
                // returned.
                queryObj.query("files.service.example")
                queryObj.query("google.com")
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val probeObj = DnsProbe()
                probeObj.probe("203.0.113.10")
                probeObj.probe("8.8.4.4")

                // third-party library
                DnsClient.runTest("8.8.8.8", "www.product.example");
                DnsClient.runTest("8.8.8.8", "google.com");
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
                        // Only site-local (private-range) addresses are logged.
                        if (inetAddress!!.isSiteLocalAddress) {
                            foundLocalIp = true
                            AppLog.infoFor(this, "LocalIp " + inetAddress.hostAddress)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Addresses found before an exception still count as found.
                AppLog.errorFor(this, "LocalIp failed", ex)
            }

            if (!foundLocalIp) {
                AppLog.warnFor(this, "LocalIp not found")
            }
        }
    }
}
