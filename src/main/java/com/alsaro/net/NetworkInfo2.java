/*
 * Collects wifi and cell signal readings into a value object through chainable with-methods, then
 * formats them as a compact summary or a readable string. Fields start empty or zero. Errors while
 * reading wifi are logged rather than thrown, so the object is still returned for chaining.
 */
package com.alsaro.net;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;

import com.alsaro.AppLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 Special structure for collecting network information.
 */
public class NetworkInfo2
{
    public NetworkInfo2() { }

    /** Copy constructor */
    public NetworkInfo2(NetworkInfo2 source)
    {
        // Copies all six fields.
        wifiState = source.wifiState;
        linkSpeed = source.linkSpeed;
        networkId = source.networkId;
        signalLevel = source.signalLevel;
        ipAddress = source.ipAddress;
        cellSignal = source.cellSignal;
    }

    /** Useful for ip address collected from wifi info */
    public static InetAddress intToAddress(int intIP)
    {
        try {
            // The lowest byte becomes the first octet, so 0x0100A8C0 gives 192.168.0.1.
            return InetAddress.getByAddress(new byte[]{
                    (byte)(intIP & 0xFF),
                    (byte)((intIP >> 8) & 0xFF),
                    (byte)((intIP >> 16) & 0xFF),
                    (byte)((intIP >> 24) & 0xFF)
            });
        } catch (UnknownHostException e) {
            // toString prints err when this returns null.
            return null;
        }
    }

    /** The supplicant state of the wifi connection, or one of "OFF", "NONE", "NOCONNECTION",
     * "NOTAVAILABLE". */
    public String wifiState = "";
    public int linkSpeed = 0; //Mbps
    public int networkId = 0; // network id
    public int signalLevel = 0; // relative signal strength
    public int ipAddress = 0; // integer form of ip address
    public int cellSignal = 0;

    public NetworkInfo2 withWifiState(Context context)
    {
        try
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Each unavailable case records its own marker string and leaves the numeric fields at
            // their previous values.
            if (wifiManager == null)
                wifiState = "NONE";
            else if (!wifiManager.isWifiEnabled())
                wifiState = "OFF";
            else {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info == null) {
                    wifiState = "NOCONNECTION";
                } else {
                    SupplicantState supplicantState = info.getSupplicantState();
                    wifiState = (supplicantState == null) ? "NOTAVAILABLE" : supplicantState.toString();
                    linkSpeed = info.getLinkSpeed();
                    networkId = info.getNetworkId();
                    // With 11 levels the RSSI maps to 0 through 10.
                    signalLevel = WifiManager.calculateSignalLevel(info.getRssi(), 11);
                    ipAddress = info.getIpAddress();
                }
            }
        } catch(Exception ex)
        {
            AppLog.errorOnceOrRepeat(this, "Unable to read the wifi state", ex);
        }

        return this;
    }

    public NetworkInfo2 withCellSignal(SignalStrength telephonyStrength)
    {
        if (telephonyStrength != null)
        {
            // getGsmSignalStrength reports 0 through 31, or 99 when unknown.
            cellSignal = telephonyStrength.getGsmSignalStrength();
        } else {
            // 99 marks an unknown signal strength
            cellSignal = 99;
        }

        return this;
    }

    /** short summary of the link values */
    public String summary()
    {
        // Example: 72 Mbps, network 3, level 7 and cell 99 give "72:3-7/99".
        return "" + linkSpeed + ":" + networkId + "-" + signalLevel + "/" + cellSignal;
    }

    @Override
    public String toString()
    {
        InetAddress address = intToAddress(ipAddress);
        return "Wifi: " + wifiState + ", " + linkSpeed + " Mbps, "
                + networkId + " id, " + signalLevel + " ss, " + ((address==null) ? "err" : address.toString()) + " ip"
                + " - Cell: " + cellSignal + " ss";
    }
}
