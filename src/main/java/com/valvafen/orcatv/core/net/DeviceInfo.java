package com.valvafen.orcatv.core.net;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The device's MAC addresses as the system gives them; a fixed address where none can be read.
 */
public class DeviceInfo {

    static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    private DeviceInfo() {
    }

    public static String getMacAddress() {
        return readMac("wlan0");
    }

    public static String getEthernetMacAddress() {
        return readMac("eth0");
    }

    static String readMac(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null || address.length == 0) {
                return UNKNOWN_MAC;
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(String.format("%02X", b));
            }
            return mac.toString();
        } catch (SocketException e) {
            return UNKNOWN_MAC;
        }
    }
}
