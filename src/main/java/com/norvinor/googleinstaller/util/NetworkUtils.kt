/*
 * Reports connectivity state: the active network's type from ConnectivityManager, and whether a
 * VPN-style interface is up, found by scanning the network interfaces.
 */
package com.norvinor.googleinstaller.util

import android.content.Context
import android.net.ConnectivityManager

import java.net.NetworkInterface
import java.util.Collections

class NetworkUtils {
    companion object {

        /**
         * get network type, or -1 when there is no active network
         */
        fun getNetworkType(context: Context): Int {
            var netType = -1
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connMgr.activeNetworkInfo?.apply { netType = type }
            return netType
        }

        fun isVpnConnected(): Boolean {
            try {
                // getNetworkInterfaces may return null when no interfaces exist; the scan is then
                // skipped and the result is false.
                NetworkInterface.getNetworkInterfaces()?.let { ifs ->
                    for (ni in Collections.list(ifs)) {
                        // Only interfaces that are up and have an address count, and the match is
                        // by exact name, so other tunnel names give false.
                        if (!ni.isUp || ni.interfaceAddresses.size == 0) continue
                        if ("tun0" == ni.name || "ppp0" == ni.name) {
                            return true
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return false
        }
    }
}
