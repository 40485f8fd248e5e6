/*
 * Synchronized counter issuing generation tokens; invalidate bumps it, so earlier tokens stop
 * matching isCurrent.
 */
package com.drarevo.app.service

internal class ProxyListenerGeneration {
  private var current = 0L

  @Synchronized
  fun invalidate(): Long {
    current += 1L
    return current
  }

  @Synchronized
  fun current(): Long = current

  @Synchronized
  fun isCurrent(token: Long): Boolean = current == token
}
