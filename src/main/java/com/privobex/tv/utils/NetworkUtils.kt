/*
 * Reads the hardware address of the interface named wlan0 from Java's list of network interfaces.
 */
package com.privobex.tv.utils

import android.content.Context
import java.net.NetworkInterface

/**
 * Network facts about this device.
 */
object NetworkUtils {

    /** What Android reports when the real address is hidden from apps. */
    private const val HIDDEN_MAC = "02:00:00:00:00:00"

    /** The Wi-Fi interface's hardware address, as "aa:bb:cc:dd:ee:ff". */
    fun getMacAdress(context: Context): String {
        val address = try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.firstOrNull { it.name.equals("wlan0", ignoreCase = true) }
                ?.hardwareAddress
        } catch (e: Exception) {
            null
        }
        // Each signed byte prints as two lowercase hex digits (byte -1 gives "ff"). No wlan0, no
        // readable address or any error gives HIDDEN_MAC.
        return address?.joinToString(":") { "%02x".format(it) } ?: HIDDEN_MAC
    }
}
