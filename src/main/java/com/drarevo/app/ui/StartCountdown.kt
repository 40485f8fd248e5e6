/*
 * Publishes the seconds left to _timeRemaining once a second, then clears _pairingCode when the
 * count ends.
 */
package com.drarevo.app.ui

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.startCountdown(seconds: Int) {
        // The range includes 0, so 3 gives 3, 2, 1, 0, about four seconds. A negative value clears
        // the code at once.
        for (i in seconds downTo 0) {
            _timeRemaining.value = i
            delay(1000)
        }
        _pairingCode.value = null
    }
