package com.drarevo.app.ui.chat

// Checks whether the proxy accepts a TCP connection on port 1080 within two seconds.
internal fun isProxyReachable(proxyIp: String): Boolean {
    // Blocks for up to two seconds; any exception, including a timeout, gives false.
    return try {
        val socket = java.net.Socket()
        socket.connect(java.net.InetSocketAddress(proxyIp, 1080), 2000)
        socket.close()
        true
    } catch (_: Exception) {
        false
    }
}
