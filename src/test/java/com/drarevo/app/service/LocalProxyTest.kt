/*
 * Starts VpnTunnelService under Robolectric and talks to its local proxy over real sockets, with
 * one connection per request. ask writes a raw request and returns only the first response line,
 * retrying the connect until the listener is up. Each refusal maps to a status line: 403 for
 * destinations the rules deny, 400 for targets that cannot be parsed, 431 for oversized headers
 * and 405 for any method other than CONNECT. The service is destroyed in finally, even after a
 * failed assertion.
 */
package com.drarevo.app.service

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.Socket

/** VpnTunnelService's local CONNECT proxy on 127.0.0.1:1080 refuses what its rules deny. */
@RunWith(RobolectricTestRunner::class)
class LocalProxyTest {
    /**
     * Retries only refused connections, every 50 ms for up to 5 s; any other I/O error fails the
     * test at once.
     */
    private fun ask(request: String): String {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", VpnTunnelService.PROXY_PORT), 1000)
                    s.getOutputStream().write(request.toByteArray())
                    // readLine returns the status line, or null if the proxy closes without
                    // answering.
                    s.getInputStream().bufferedReader().readLine()
                }
            } catch (e: java.net.ConnectException) {
                // The listener opens asynchronously in onCreate.
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
            }
        }
    }

    @Test fun deniedDestinationsAndBadRequestsAreRefused() {
        val service = Robolectric.buildService(VpnTunnelService::class.java).create()
        try {
            // Loopback, private, carrier-grade NAT and link-local IPv4 targets, plus IPv4-mapped
            // and unique-local IPv6 targets, each with a valid port.
            for (target in listOf("127.0.0.1:443", "localhost:80", "[::1]:443", "10.1.2.3:443", "192.168.0.7:8080",
                "172.16.0.1:443", "100.64.1.1:443", "169.254.0.1:80", "[::ffff:10.0.0.1]:443", "[fd00::1]:443")) {
                assertEquals(target, "HTTP/1.1 403 Forbidden", ask("CONNECT $target HTTP/1.1\r\n\r\n"))
            }
            // A missing port, port 0, a port above 65535, an empty host, an unclosed bracket and
            // empty brackets.
            for (target in listOf("example.test", "example.test:0", "example.test:70000", ":443", "[::1:443", "[]:443")) {
                assertEquals(target, "HTTP/1.1 400 Bad Request", ask("CONNECT $target HTTP/1.1\r\n\r\n"))
            }
            // More than 8 KB of header, with no blank line to end it.
            assertEquals("HTTP/1.1 431 Request Header Fields Too Large", ask("CONNECT a.test:443 HTTP/1.1\r\nX: " + "a".repeat(8200)))
            // A proxy-style GET is refused, because only CONNECT is served.
            assertEquals("HTTP/1.1 405 Method Not Allowed", ask("GET http://a.test/ HTTP/1.1\r\n\r\n"))
        } finally {
            service.destroy()
        }
    }
}
