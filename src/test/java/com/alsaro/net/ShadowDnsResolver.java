package com.alsaro.net;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Test-only stand-in for the host's part of android.net.DnsResolver, which needs the device's
 * resolver daemon that Robolectric lacks: it hands the lookup on to the JVM's resolver.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            try {
                callback.onAnswer(Arrays.asList(InetAddress.getAllByName(domain)), 0);
            } catch (UnknownHostException e) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e));
            }
        });
    }
}
