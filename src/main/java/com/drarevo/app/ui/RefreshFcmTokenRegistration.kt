/*
 * Registers the FCM token with the server using the JWT, logging only the token's first eight
 * characters.
 */
package com.drarevo.app.ui

import android.util.Log

import com.drarevo.app.data.api.RegisterFcmTokenRequest

import retrofit2.HttpException

internal suspend fun refreshFcmTokenRegistration(
    model: MainViewModel,
    jwt: String,
    token: String?
) {
    try {
        // A null token throws here and reaches the catch below as a logged warning.
        model.api.registerFcmToken("Bearer $jwt", RegisterFcmTokenRequest(token!!))
        Log.d("DrarevoFCM", "Force-refreshed FCM token: [${token.take(8)}...]")
    } catch (e: Exception) {
        // An expired anonymous session is renewed silently, then the refresh is retried
        if (e is HttpException && e.code() == 401 && model.prefs.isAnonymous) {
            model.hasForcedFcmRefresh = false
            model.silentReAuth { model.forceRefreshFcmToken() }
        } else {
            Log.w("DrarevoFCM", "Force-refresh FCM token registration failed: ${e.message}")
        }
    } finally {
        // Runs on success and failure alike, so the in-progress flag is always cleared.
        model.isRefreshingFcmToken = false
    }
}
