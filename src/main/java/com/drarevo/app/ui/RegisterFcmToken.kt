/*
 * Sends the push token to the server with the given JWT; no failure leaves this function.
 */
package com.drarevo.app.ui

import android.util.Log
import com.drarevo.app.data.api.RegisterFcmTokenRequest
import retrofit2.HttpException

internal suspend fun MainViewModel.registerFcmToken(jwt: String, token: String?) {
        try {
            // A null token throws here and lands in the catch below, so it is only logged.
            api.registerFcmToken("Bearer $jwt", RegisterFcmTokenRequest(token!!))
        } catch (e: Exception) {
            // On a 401 for an anonymous account, re-authenticate silently and retry;
            // otherwise the failure is only logged.
            if (e is HttpException && e.code() == 401 && prefs.isAnonymous) {
                // The retry goes through the no-argument registerFcmToken, not this function with
                // the old JWT.
                silentReAuth { registerFcmToken() }
            } else {
                Log.w("DrarevoFCM", "FCM token registration failed: ${e.message}")
            }
        }
}
