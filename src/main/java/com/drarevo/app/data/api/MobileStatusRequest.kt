/*
 * Carries a single Boolean, connected, and no other field.
 */
package com.drarevo.app.data.api

data class MobileStatusRequest(val connected: Boolean)
