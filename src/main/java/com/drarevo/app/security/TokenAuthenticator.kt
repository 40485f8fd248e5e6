package com.drarevo.app.security

import android.content.Context
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.LoginResponse
import com.drarevo.app.data.api.RefreshRequest
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.util.AuthEventManager
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.io.IOException

class TokenAuthenticator(
    private val prefs: PrefsManager,
    private val context: Context,
    // Overridable; defaults to a plain Retrofit client against the app's base URL.
    private val refreshApi: DrarevoApi = Retrofit.Builder()
        .baseUrl((context.applicationContext as DrarevoApp).getAppBaseUrl())
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DrarevoApi::class.java)
) : Authenticator {

    companion object {
        // Serializes concurrent 401->refresh->update across all in-flight requests. OkHttp
        // invokes authenticate() on its I/O threads; without this, several in-flight 401s
        // would interleave their read-prefs / refresh / save-tokens.
        private val AUTH_MUTEX = Any()
        // Bounded retry for transient refresh failures; explicit 400/401/403 (and the
        // no-refreshToken case) still fail fast.
        private const val MAX_ATTEMPTS = 3
        // attempt-0 = immediate (no leading sleep); backoff schedule for retries 1..2
        private val BACKOFF_MS = longArrayOf(0L, 500L, 1500L)
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // The lock covers the whole method, including the refresh calls and the backoff sleeps.
        synchronized(AUTH_MUTEX) {
            // Another caller may have already updated the access token. If so, retry with
            // that fresh token instead of refreshing again.
            val currentToken = prefs.jwtToken
            val requestedAuth = response.request.header("Authorization")
            // A different token here means another thread already refreshed, so the request is
            // resent with the stored one. A request without an Authorization header goes on to
            // refresh.
            if (requestedAuth != null && requestedAuth != "Bearer $currentToken") {
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $currentToken")
                    .build()
            }

            val refreshToken = prefs.refreshToken
            if (refreshToken == null) {
                Timber.tag("AUTH").w("Refresh skipped: no refreshToken in prefs")
                return null
            }

            // Three attempts, with 500 ms then 1500 ms pauses, and BACKOFF_MS[0] is never read.
            // Sleeping under the lock makes other pending 401s wait as well.
            repeat(MAX_ATTEMPTS) { attempt ->
                // Pause between retries only; first attempt proceeds immediately.
                if (attempt > 0) Thread.sleep(BACKOFF_MS[attempt])
                try {
                    val tokenResponse = refreshApi.refresh(RefreshRequest(refreshToken)).execute()

                    if (tokenResponse.isSuccessful) {
                        val loginResponse = tokenResponse.body()
                        val newRefresh = loginResponse?.refreshToken
                        // A success without a new refresh token stores nothing and ends this
                        // refresh.
                        if (loginResponse != null && newRefresh != null) {
                            // Both tokens are replaced together, and the retried request uses the
                            // new access token.
                            prefs.saveAuthTokens(loginResponse.accessToken, newRefresh)
                            AuthEventManager.notifyTokenRefreshed()
                            Timber.tag("AUTH").i("Refresh succeeded (attempt ${attempt + 1}/$MAX_ATTEMPTS)")
                            return response.request.newBuilder()
                                .header("Authorization", "Bearer ${loginResponse.accessToken}")
                                .build()
                        } else {
                            Timber.tag("AUTH").w("Refresh response missing refreshToken, hasBody=${loginResponse != null}")
                            return null
                        }
                    } else {
                        val code = tokenResponse.code()
                        if (code in listOf(400, 401, 403)) {
                            // fail-fast: clear stored credentials
                            Timber.tag("AUTH").w("Refresh rejected: code=${tokenResponse.code()}")
                            prefs.clear()
                            return null
                        }
                        if (code == 429) {
                            // Throttled: give up this cycle without clearing credentials.
                            Timber.tag("AUTH").w("Refresh throttled: code=429, giving up this cycle")
                            return null
                        }
                        // Other non-success codes: keep the refreshToken and try again
                        // inside the bounded loop.
                        Timber.tag("AUTH").w("Refresh unexpected code=${tokenResponse.code()} (attempt ${attempt + 1}/$MAX_ATTEMPTS)")
                    }
                } catch (e: IOException) {
                    // Retry network errors; rethrow only after the final attempt.
                    Timber.tag("AUTH").w("Refresh network error (attempt ${attempt + 1}/$MAX_ATTEMPTS): ${e.message}")
                    // The last network error propagates to OkHttp, which fails the original call
                    // with it.
                    if (attempt == MAX_ATTEMPTS - 1) throw e
                } catch (e: Exception) {
                    // Other errors: retry; give up with null after the final attempt.
                    Timber.tag("AUTH").e(e, "Refresh unexpected exception (attempt ${attempt + 1}/$MAX_ATTEMPTS)")
                    // Other exceptions never propagate. Returning null makes OkHttp hand the 401
                    // back to the caller.
                    if (attempt == MAX_ATTEMPTS - 1) return null
                }
            }
            // Reached only when the final attempt got a status code not handled above.
            return null
        }
    }
}
