package com.cmic.gen.sdk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Stand-in for the operator SDK's address lookup: the device's IPv4 and IPv6 addresses, each list
 * comma-separated.
 */
public class IpHelper {

    public static String[] getIpAddresses(boolean skipLoopback) {
        StringBuilder v4 = new StringBuilder();
        StringBuilder v6 = new StringBuilder();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : interfaces == null ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (skipLoopback && address.isLoopbackAddress()) {
                        continue;
                    }
                    StringBuilder list = address instanceof Inet4Address ? v4 : v6;
                    list.append(list.length() > 0 ? "," : "").append(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return new String[]{v4.toString(), v6.toString()};
    }
}
