package com.drarevo.app.ui.chat

import com.drarevo.app.service.VpnTunnelService
import java.net.InetSocketAddress
import java.net.Socket

// Checks whether the proxy accepts a TCP connection on port 1080 within two seconds.
internal fun isProxyReachable(proxyIp: String): Boolean {
    // Blocks for up to two seconds; any exception, including a timeout, gives false.
    return try {
        val socket = Socket()
        socket.connect(InetSocketAddress(proxyIp, VpnTunnelService.PROXY_PORT), 2000)
        socket.close()
        true
    } catch (_: Exception) {
        false
    }
}
