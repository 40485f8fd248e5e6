package com.drarevo.app.service

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Deny-list for proxy destinations.
 *
 * Blocks loopback, link-local, multicast, wildcard, RFC1918 site-local,
 * CGNAT (100.64.0.0/10) and IPv6 unique-local (fc00::/7) addresses.
 * IPv4-mapped IPv6 addresses are classified by their IPv4 form.
 */
object DestinationPolicy {
  fun isBlocked(addr: InetAddress): Boolean {
    val target = unwrapIpv4Mapped(addr) ?: addr
    if (target.isLoopbackAddress) return true
    if (target.isLinkLocalAddress) return true
    if (target.isMulticastAddress) return true
    if (target.isAnyLocalAddress) return true
    return when (target) {
      is Inet4Address -> target.isSiteLocalAddress || isCgnat(target)
      is Inet6Address -> isUniqueLocalIpv6(target)
      else -> false
    }
  }

  // ::ffff:a.b.c.d is semantically an IPv4 address for routing. Normalize
  // it to its v4 form before the classifier runs so a mapped address like
  // ::ffff:127.0.0.1 can't bypass the SSRF deny-rules by pulling in the
  // IPv6-shaped branch (isUniqueLocalIpv6 only understands fc00::/7).
  private fun unwrapIpv4Mapped(addr: InetAddress): InetAddress? {
    if (addr !is Inet6Address) return null
    val bytes = addr.address
    // ::ffff: must be 10 zero bytes followed by FF FF.
    for (i in 0 until 10) {
      if (bytes[i] != 0.toByte()) return null
    }
    if (bytes[10] != 0xff.toByte() || bytes[11] != 0xff.toByte()) return null
    // Four bytes make getByAddress return an Inet4Address, so isBlocked takes its IPv4 branch.
    return InetAddress.getByAddress(byteArrayOf(
      bytes[12], bytes[13], bytes[14], bytes[15]
    ))
  }

  private fun isCgnat(addr: Inet4Address): Boolean {
    val b = addr.address
    val v = ((b[0].toInt() and 0xff) shl 24) or
      ((b[1].toInt() and 0xff) shl 16) or
      ((b[2].toInt() and 0xff) shl 8) or
      (b[3].toInt() and 0xff)
    // 100.64.0.0/10
    return (v and 0xffc00000.toInt()) == 0x64400000
  }

  private fun isUniqueLocalIpv6(addr: Inet6Address): Boolean {
    // Clearing the low bit lets both 0xfc and 0xfd match, covering all of fc00::/7.
    val first = addr.address[0].toInt() and 0xff
    return (first and 0xfe) == 0xfc
  }
}
