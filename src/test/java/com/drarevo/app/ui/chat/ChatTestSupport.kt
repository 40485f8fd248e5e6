package com.drarevo.app.ui.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * A VPN network with the IPv4 [ip] (none when null) and, when [proxy], a listener on <ip>:1080 that
 * answers the send check's probe. A loopback address of its own keeps it apart from other listeners.
 */
fun tunnel(context: Context, ip: String? = "127.0.0.${(2..250).random()}", proxy: Boolean = true): Closeable {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val net = ShadowNetwork.newInstance(4242)
    shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
    shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
    if (ip != null) shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 32)) })
    val listener = if (ip != null && proxy) ServerSocket(1080, 50, InetAddress.getByName(ip)) else null
    return Closeable { listener?.close(); shadowOf(cm).removeNetwork(net) }
}
