/*
 * Reports whether any network with the VPN transport exists, using Android's ConnectivityManager.
 * observeVpnStatus wraps a network callback in a callbackFlow: it registers the callback, emits
 * the current state, then sends Connected when a VPN network appears and Disconnected only once no
 * VPN network remains. Closing the flow unregisters the callback. isVpnActive and getVpnIp take
 * one-off snapshots instead.
 */
package com.drarevo.app.service

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object VpnStatusMonitor {

    sealed class VpnState {
        object Connected : VpnState()
        object Disconnected : VpnState()
    }

    @SuppressLint("MissingPermission")
    fun observeVpnStatus(context: Context): Flow<VpnState> = callbackFlow {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = connectivityManager.getNetworkCapabilities(network)
                // Because the request drops NOT_VPN, this fires for non-VPN networks too, so it
                // filters on the VPN transport; null capabilities count as not VPN.
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                    trySend(VpnState.Connected)
                }
            }

            // The lost network may not be the only VPN, so it rescans every network rather than
            // reporting Disconnected outright.
            override fun onLost(network: Network) {
                // Check if any other VPN is still up before reporting Disconnected.
                val anyVpn = connectivityManager.allNetworks.any { net ->
                    connectivityManager.getNetworkCapabilities(net)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
                if (!anyVpn) trySend(VpnState.Disconnected)
            }
        }

        // Requests exclude VPN networks by default; drop that so VPN changes are reported.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        // Registering before the snapshot below means a change landing between the two still
        // reaches the channel.
        connectivityManager.registerNetworkCallback(request, callback)

        // Emit current state immediately on subscribe.
        val active = connectivityManager.allNetworks.any { net ->
            connectivityManager.getNetworkCapabilities(net)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        trySend(if (active) VpnState.Connected else VpnState.Disconnected)

        // Suspends until the collector cancels, then unregisters so the callback doesn't outlive
        // the flow.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    @SuppressLint("MissingPermission")
    fun isVpnActive(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return connectivityManager.allNetworks.any { net ->
            connectivityManager.getNetworkCapabilities(net)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    @SuppressLint("MissingPermission")
    fun getVpnIp(context: Context): String? {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Picks the first VPN network with link properties and an IPv4 link address and returns
        // its text form; an IPv6-only VPN or no VPN gives null.
        return connectivityManager.allNetworks.firstNotNullOfOrNull { net ->
            val caps = connectivityManager.getNetworkCapabilities(net) ?: return@firstNotNullOfOrNull null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@firstNotNullOfOrNull null

            val linkProps = connectivityManager.getLinkProperties(net) ?: return@firstNotNullOfOrNull null
            linkProps.linkAddresses
                .map { it.address }
                .firstOrNull { it is Inet4Address }
                ?.hostAddress
        }
    }
}
