/*
 * Turns a tap on the catalog option into a browser launch of a server-issued upload URL, and then
 * into one result message. onCatalogTap checks the token and either reuses a cached URL for the
 * same token owner or fetches a fresh one, then emits a Launch event. The host calls
 * authorizeLaunch and reports onCustomTabLaunched or onCustomTabLaunchFailed, and onHostResumed
 * ends the cycle with the message chosen from the server's hint. isOpening stays true through this
 * whole sequence, which blocks new taps, and request ids make callbacks from an older tap do
 * nothing. Failures are mapped to CatalogUploadMessage values sent through the one-shot events
 * flow.
 */
package com.drarevo.app.ui.catalog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.InitCatalogUploadRequest
import com.drarevo.app.data.api.InitCatalogUploadResponse
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * A URL must have more than this margin left before its expiry, both to be accepted fresh and to
 * be reused from cache. With now at 1,000,000 ms, an expiry of 1,030,000 is refused and an expiry
 * of 1,030,001 is accepted.
 */
const val PRICE_UPLOAD_URL_EXPIRY_SAFETY_MS: Long = 30 * 1000L
private const val CATALOG_UPLOAD_DEFAULT_LOCALE = "en"
/**
 * Codes are matched exactly, so a candidate such as "pt-BR" or "EN" is not in the set, and
 * resolveLocale sends the default instead.
 */
internal val CATALOG_UPLOAD_SUPPORTED_LOCALES: Set<String> = setOf(
    "ru", "en", "kk", "de", "fr", "es", "ar", "tr", "zh", "hi", "ja", "ko", "pt", "uz"
)

/**
 * Every outside input comes in as a function called at the moment it is needed, so a changed
 * token, language or clock is picked up on the next call.
 */
class CatalogUploadViewModel(
    application: Application,
    private val initCall: suspend (InitCatalogUploadRequest) -> InitCatalogUploadResponse,
    private val jwtProvider: () -> String?,
    private val localeCandidateProvider: () -> String?,
    private val nowEpochMs: () -> Long
) : AndroidViewModel(application) {

    /**
     * Requires the Application to be a DrarevoApp; the lambdas read prefs on every call, so token
     * and language changes are seen without rebuilding.
     */
    constructor(application: Application) : this(
        application = application,
        initCall = { request ->
            (application as DrarevoApp).catalogUploadApi.initCatalogUpload(request)
        },
        jwtProvider = { (application as DrarevoApp).prefs.jwtToken },
        localeCandidateProvider = {
            (application as DrarevoApp).prefs.appLanguage
                ?: Locale.getDefault().language
        },
        nowEpochMs = { System.currentTimeMillis() }
    )

    // ── Internal model ────────────────────────────────────────────────────────

    private data class CachedCapability(
        val uploadUrl: String,
        val expiresAtEpochMs: Long,
        val ownerFingerprint: String,
        val returnMessage: CatalogUploadMessage
    )

    // ── Public state ──────────────────────────────────────────────────────────

    private val _uiState = MutableStateFlow(CatalogUploadUiState())
    // isOpening becomes true at the start of a tap. Only an error, a failed launch, an auth change
    // or the host resume set it back to false, so taps are ignored while a browser is open.
    val uiState: StateFlow<CatalogUploadUiState> = _uiState.asStateFlow()

    // BUFFERED lets trySend queue events while nothing is collecting, and receiveAsFlow hands each
    // event to a single collector once, so a message is not shown twice.
    private val eventChannel = Channel<CatalogUploadEvent>(Channel.BUFFERED)
    val events: Flow<CatalogUploadEvent> = eventChannel.receiveAsFlow()

    // ── Private state ─────────────────────────────────────────────────────────

    private var cachedCapability: CachedCapability? = null
    // This counter is pre-incremented in onCatalogTap, so the first request id is 1, and the -1
    // start value of currentRequestId matches no request.
    private var requestIdCounter = 0L
    // Every host callback compares its id against this value, and an id from an earlier tap
    // returns without touching state.
    private var currentRequestId: Long = -1L
    // This flag is set only after the browser opened, so onHostResumed reports nothing on a resume
    // that does not follow a launched Custom Tab.
    private var awaitingHostResume: Boolean = false
    // This is the message emitted when the host resumes after the browser. It is set from the
    // server hint on each launch, whether the URL came from cache or from a fresh call.
    private var pendingReturnMessage: CatalogUploadMessage =
        CatalogUploadMessage.RETURNED_NEUTRAL

    // ── Public API ────────────────────────────────────────────────────────────

    /** Called when the user taps the catalog option. */
    fun onCatalogTap() {
        // A tap while a request or browser session is under way is dropped.
        if (_uiState.value.isOpening) return

        // Pre-flight: verify JWT is present
        val jwt = jwtProvider()
        // A missing or blank token fails before any id is assigned or isOpening is set, and it
        // also drops any cached URL.
        if (jwt.isNullOrBlank()) {
            clearCache()
            emitMessage(CatalogUploadMessage.AUTH_REQUIRED)
            return
        }

        val requestId = ++requestIdCounter
        currentRequestId = requestId
        _uiState.value = CatalogUploadUiState(isOpening = true)

        // The token is kept only as its SHA-256 hex digest, and that digest identifies the owner
        // of the cached URL.
        val fingerprint = sha256(jwt)

        // Reuse cached capability when owner matches and > 30 s remain
        val cached = cachedCapability
        // Reuse needs the same token owner and more than the safety margin left. This path emits
        // Launch without a network call and leaves isOpening true for the host callbacks.
        if (cached != null &&
            cached.ownerFingerprint == fingerprint &&
            (nowEpochMs() + PRICE_UPLOAD_URL_EXPIRY_SAFETY_MS) < cached.expiresAtEpochMs
        ) {
            pendingReturnMessage = cached.returnMessage
            emitLaunch(requestId, cached.uploadUrl)
            return
        }

        // Any cache entry reaching this point is stale or belongs to another token. It is dropped
        // before the call, so a failed call leaves no cache.
        clearCache()

        // The locale is resolved before the coroutine starts, so the request uses the language set
        // at the moment of the tap.
        val localeCandidate = resolveLocale()

        // viewModelScope is cancelled when the ViewModel is cleared, which stops a pending call.
        viewModelScope.launch {
            try {
                val response = initCall(InitCatalogUploadRequest(locale = localeCandidate))

                // Re-read JWT: if it changed during the call, treat as auth failure
                val currentJwt = jwtProvider()
                // A token that changed or was cleared during the call means the URL was issued for
                // another session, so it is discarded without being cached.
                if (currentJwt != jwt) {
                    clearCache()
                    setNotOpening()
                    emitMessage(CatalogUploadMessage.AUTH_CHANGED)
                    return@launch
                }

                // validateResponse rejects a response by returning null here. A malformed URL or
                // expiry text throws instead, and the final catch reports that as INVALID_RESPONSE
                // too.
                val validated = validateResponse(response)
                if (validated == null) {
                    setNotOpening()
                    emitMessage(CatalogUploadMessage.INVALID_RESPONSE)
                    return@launch
                }

                // The entry is cached before Launch is emitted, because authorizeLaunch refuses to
                // launch when no cached entry exists.
                cachedCapability = CachedCapability(
                    uploadUrl = validated.url,
                    expiresAtEpochMs = validated.expiresAtEpochMs,
                    ownerFingerprint = fingerprint,
                    returnMessage = validated.returnMessage
                )
                pendingReturnMessage = validated.returnMessage
                emitLaunch(requestId, validated.url)

            } catch (e: HttpException) {
                // The HTTP status, plus the body's code for 409, picks the message, and only 429
                // carries a retry delay.
                val (stateMsg, retryAfter) = mapHttpError(e)
                if (stateMsg == CatalogUploadMessage.UNAUTHORIZED) clearCache()
                setNotOpening()
                emitMessage(stateMsg, retryAfter)

            } catch (_: IOException) {
                // IOException covers transport failures such as no connection or a socket timeout.
                setNotOpening()
                emitMessage(CatalogUploadMessage.NETWORK_ERROR)

            } catch (_: Exception) {
                // Any other failure, including parse errors thrown by validateResponse, is
                // reported as an invalid response.
                setNotOpening()
                emitMessage(CatalogUploadMessage.INVALID_RESPONSE)
            }
        }
    }

    /**
     * Re-validates the owner of the cached capability right before launching.
     * Returns true if launch is permitted.
     */
    fun authorizeLaunch(requestId: Long): Boolean {
        // The host calls this with the Launch event's id before opening the browser. A stale id or
        // an already cleared cache refuses silently, without a message.
        if (requestId != currentRequestId) return false
        val cached = cachedCapability ?: return false
        val jwt = jwtProvider()
        // The check compares digests, so a logout (blank token) or a switch to another account
        // after the fetch ends the cycle with AUTH_CHANGED.
        val currentFP = if (jwt.isNullOrBlank()) null else sha256(jwt)
        if (currentFP == null || currentFP != cached.ownerFingerprint) {
            clearCache()
            setNotOpening()
            awaitingHostResume = false
            emitMessage(CatalogUploadMessage.AUTH_CHANGED)
            return false
        }
        return true
    }

    /** Called after Custom Tabs browser is launched successfully. */
    fun onCustomTabLaunched(requestId: Long) {
        if (requestId != currentRequestId) return
        // From here on, the next onHostResumed call emits pendingReturnMessage.
        awaitingHostResume = true
        // stays isOpening = true — return event drives final state
    }

    /** Called when launching the Custom Tab failed. */
    fun onCustomTabLaunchFailed(requestId: Long, noBrowser: Boolean) {
        // noBrowser picks between NO_BROWSER and LAUNCH_FAILED. The cached URL is kept, so a retry
        // within its lifetime can reuse it.
        if (requestId != currentRequestId) return
        setNotOpening()
        emitMessage(
            if (noBrowser) CatalogUploadMessage.NO_BROWSER
            else CatalogUploadMessage.LAUNCH_FAILED
        )
    }

    /**
     * Called when the host screen is resumed.
     * Completes the return cycle only if we were waiting for the browser to be dismissed.
     */
    fun onHostResumed() {
        // The flag is cleared before emitting, so a second resume produces no duplicate message.
        if (!awaitingHostResume) return
        awaitingHostResume = false
        setNotOpening()
        emitMessage(pendingReturnMessage)
    }

    // ── Validation ────────────────────────────────────────────────────────────

    private data class ValidatedCapability(
        val url: String,
        val expiresAtEpochMs: Long,
        val returnMessage: CatalogUploadMessage
    )

    private fun validateResponse(response: InitCatalogUploadResponse): ValidatedCapability? {
        val url = response.uploadUrl
        /**
         * The checks run in order: the URL must be non-blank, then have an https scheme, then have
         * a valid expiry. A URL with no scheme or with http returns null.
         */
        if (url.isBlank()) return null
        val uri = URI(url)
        if (!uri.scheme.equals("https", ignoreCase = true)) return null

        /**
         * expiresAt must be in ISO-8601 instant form. Instant.parse throws otherwise, and
         * onCatalogTap reports that as INVALID_RESPONSE.
         */
        val instant = Instant.parse(response.expiresAt)
        val expiresAtEpochMs = instant.toEpochMilli()
        if ((nowEpochMs() + PRICE_UPLOAD_URL_EXPIRY_SAFETY_MS) >= expiresAtEpochMs) return null

        return ValidatedCapability(
            url = url,
            expiresAtEpochMs = expiresAtEpochMs,
            returnMessage = mapHintKey(response.resumeHintKey)
        )
    }

    // Unknown or missing hint values fall back to RETURNED_NEUTRAL rather than failing.
    private fun mapHintKey(hintKey: String): CatalogUploadMessage = when (hintKey) {
        "CATALOG_UPLOAD_PREVIEW" -> CatalogUploadMessage.RETURNED_PREVIEW
        "CATALOG_UPLOAD_NEW"     -> CatalogUploadMessage.RETURNED_NEW
        "CATALOG_UPLOAD_RESUMED" -> CatalogUploadMessage.RETURNED_RESUMED
        else                     -> CatalogUploadMessage.RETURNED_NEUTRAL
    }

    // ── HTTP error mapping ────────────────────────────────────────────────────

    private fun mapHttpError(e: HttpException): Pair<CatalogUploadMessage, Int?> {
        val httpStatus = e.code()
        // The error body can be read only once, so it is read here and passed to both extractors.
        // A read failure counts as no body.
        val errorBody: String? = try {
            e.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        }
        val errorCode: String? = extractErrorCode(errorBody)

        // Branch order matters for 409: the two specific codes are checked before the general
        // RUN_CONFLICT. Any status not listed maps to SERVER_ERROR.
        val stateMsg = when {
            httpStatus == 400                                               -> CatalogUploadMessage.INVALID_REQUEST
            httpStatus == 401                                               -> CatalogUploadMessage.UNAUTHORIZED
            httpStatus == 403                                               -> CatalogUploadMessage.FORBIDDEN
            httpStatus == 409 && errorCode == "UPLOAD_IN_PROGRESS_BY_ANOTHER_USER"
                                                                            -> CatalogUploadMessage.BUSY_OTHER_USER
            httpStatus == 409 && errorCode == "UPLOAD_OPERATION_IN_PROGRESS" -> CatalogUploadMessage.OPERATION_IN_PROGRESS
            httpStatus == 409                                               -> CatalogUploadMessage.RUN_CONFLICT
            httpStatus == 429                                               -> CatalogUploadMessage.RATE_LIMITED
            httpStatus in 500..599                                          -> CatalogUploadMessage.SERVER_ERROR
            else                                                            -> CatalogUploadMessage.SERVER_ERROR
        }

        val retryAfter = if (stateMsg == CatalogUploadMessage.RATE_LIMITED) {
            extractRetryAfterSeconds(errorBody)
        } else null

        return stateMsg to retryAfter
    }

    private fun extractErrorCode(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            // An empty, non-JSON or code-less body gives null, so a 409 then falls to
            // RUN_CONFLICT.
            if (json.has("code")) json.getString("code") else null
        } catch (_: Exception) { null }
    }

    private fun extractRetryAfterSeconds(body: String?): Int? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            if (json.has("retryAfterSeconds")) {
                // Zero, negative or non-numeric values give null. For example,
                // {"retryAfterSeconds":0} yields no delay, while 15 yields 15.
                val value = json.optInt("retryAfterSeconds", -1)
                if (value > 0) value else null
            } else null
        } catch (_: Exception) { null }
    }

    // ── Locale ────────────────────────────────────────────────────────────────

    private fun resolveLocale(): String {
        val candidate = localeCandidateProvider()
        // For example, a language of "kk" is sent as is, while "pl" or null falls back to "en".
        return if (candidate != null && candidate in CATALOG_UPLOAD_SUPPORTED_LOCALES) {
            candidate
        } else {
            CATALOG_UPLOAD_DEFAULT_LOCALE
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun setNotOpening() {
        _uiState.value = _uiState.value.copy(isOpening = false)
    }

    private fun clearCache() {
        cachedCapability = null
    }

    private fun emitMessage(message: CatalogUploadMessage, retryAfterSeconds: Int? = null) {
        // trySend never suspends, so this can be called from plain functions as well as from
        // inside the coroutine.
        eventChannel.trySend(
            CatalogUploadEvent.ShowMessage(message, retryAfterSeconds)
        )
    }

    private fun emitLaunch(requestId: Long, url: String) {
        // The URL reaches the host only inside this event, whose toString hides it.
        eventChannel.trySend(
            CatalogUploadEvent.Launch(requestId, url)
        )
    }
}
