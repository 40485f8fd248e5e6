/*
 * Sends a gateway heartbeat carrying the current IP, authorized with the stored JWT.
 */
package com.drarevo.app.ui

import com.drarevo.app.data.api.HeartbeatRequest

/**
 * Returns the API call's result unchanged; the token is read again on every call.
 */
internal suspend fun MainViewModel.heartbeatReachedBackend(gatewayId: String, currentIp: String) =
        api.heartbeat("Bearer ${prefs.jwtToken}", gatewayId, HeartbeatRequest(currentIp))
