package com.drarevo.app.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Global manager of authorization events.
 * Lets subscribers be notified that the token was refreshed successfully.
 */
object AuthEventManager {
    /**
     * One buffer slot lets tryEmit succeed without suspending; with no subscriber the event is
     * simply dropped.
     */
    private val _tokenRefreshEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val tokenRefreshEvents: SharedFlow<Unit> = _tokenRefreshEvents.asSharedFlow()

    fun notifyTokenRefreshed() {
        _tokenRefreshEvents.tryEmit(Unit)
    }
}
