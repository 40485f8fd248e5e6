package com.drarevo.app.service

internal object ProxySafetyRules {
  const val MAX_HEADER_BYTES = 8192

  // Strict parse for a CONNECT authority. An unparseable target (missing
  // port, unterminated bracket, non-numeric port, port out of range)
  // returns null.
  fun parseConnectAuthority(authority: String): Pair<String, Int>? {
    val colonIndex: Int
    val host: String
    if (authority.startsWith("[")) {
      val close = authority.indexOf(']')
      // A missing ']' gives -1 and "[]" gives 1; both are rejected, so a bracketed host is never
      // empty.
      if (close <= 1) return null
      if (authority.getOrNull(close + 1) != ':') return null
      colonIndex = close + 1
      host = authority.substring(1, close)
    } else {
      // The last colon is the port separator. Index 0 means an empty host, and -1 means there is
      // no port.
      colonIndex = authority.lastIndexOf(':')
      if (colonIndex <= 0) return null
      host = authority.substring(0, colonIndex)
    }
    val portString = authority.substring(colonIndex + 1)
    val port = portString.toIntOrNull()
    // An empty or non-numeric port gives null. Port 0 is rejected too.
    if (port == null || port !in 1..65535) return null
    return host to port
  }
}
