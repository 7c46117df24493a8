/*
 * Reports the IPv4 address and hardware address of the first interface that is up, is not loopback
 * and has an IPv4 address, searching the interfaces again on every call.
 */
package tv.melnolia.android.box

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

class NetworkHelper(context: Context) {

    private fun activeInterface(): NetworkInterface? =
        NetworkInterface.getNetworkInterfaces()?.toList()?.firstOrNull { networkInterface ->
            networkInterface.isUp && !networkInterface.isLoopback &&
                networkInterface.inetAddresses.toList().any { it is Inet4Address }
        }

    fun getIpAddress(): String {
        val networkInterface = activeInterface() ?: return ""
        return networkInterface.inetAddresses.toList().first { it is Inet4Address }.hostAddress ?: ""
    }

    fun getMacAddress(): String? {
        val address = activeInterface()?.hardwareAddress ?: return null
        // Each byte prints as two upper-case hex digits, so a byte of -1 prints as FF.
        return address.joinToString(":") { "%02X".format(it) }
    }
}
