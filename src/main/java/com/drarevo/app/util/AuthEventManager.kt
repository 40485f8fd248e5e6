package com.drarevo.app.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Глобальный менеджер событий авторизации.
 * Позволяет уведомить подписчиков о том, что токен был успешно обновлен.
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
