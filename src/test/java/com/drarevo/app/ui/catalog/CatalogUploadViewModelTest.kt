/*
 * Tests CatalogUploadViewModel with its collaborators replaced by lambdas over this test's own
 * mutable fields: the init call records each request in calls and returns whatever answer yields,
 * the token comes from jwt, and the clock comes from now. Each test changes those fields and then
 * drives the view model through onCatalogTap, authorizeLaunch, onCustomTabLaunched and
 * onHostResumed. Events are read one at a time from vm.events, and uiState.isOpening is checked
 * between the steps. Because the lambdas read the fields on every call, raising now or swapping
 * jwt takes effect on the next call without rebuilding the view model.
 */
package com.drarevo.app.ui.catalog

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.data.api.InitCatalogUploadRequest
import com.drarevo.app.data.api.InitCatalogUploadResponse
import com.drarevo.app.ui.catalog.CatalogUploadMessage.*
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response

/** The rules CatalogUploadViewModel applies between the tap, the init call and the browser's return. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogUploadViewModelTest {
    /**
     * Epoch milliseconds that ok() measures expiry from, so adding to it ages a response that was
     * already fetched.
     */
    private var now = 1_000_000_000_000L
    /**
     * Nullable so tests can hand out a blank or a missing token. jwtProvider reads it afresh each
     * time, so a change made inside answer is seen after the call returns.
     */
    private var jwt: String? = "jwt-a"
    /**
     * Every request the view model sends, in order; its size counts init calls, which shows
     * whether a cached response was reused.
     */
    private val calls = mutableListOf<InitCatalogUploadRequest>()
    /**
     * Replaced per case; throwing from it stands for a failed call.
     */
    private var answer: suspend () -> InitCatalogUploadResponse = { ok() }
    /**
     * Built when the test instance is built. Its lambdas capture this instance's fields rather
     * than their current values, so later reassignments reach it.
     */
    private val vm = CatalogUploadViewModel(
        ApplicationProvider.getApplicationContext(),
        initCall = { calls += it; answer() },
        jwtProvider = { jwt },
        localeCandidateProvider = { "ja" },
        nowEpochMs = { now },
    )

    /**
     * Expiry is now + inMs rendered by Instant.toString as ISO-8601; the default 600_000 ms puts
     * it ten minutes ahead.
     */
    private fun ok(url: String = "https://up.example/x", inMs: Long = 600_000, hint: String = "CATALOG_UPLOAD_NEW") =
        InitCatalogUploadResponse(url, Instant.ofEpochMilli(now + inMs).toString(), false, hint)

    /**
     * The same exception type a failed Retrofit call raises, carrying the status code and an error
     * body the view model may parse.
     */
    private fun http(code: Int, body: String = "") =
        HttpException(Response.error<Any>(code, body.toResponseBody()))

    /**
     * Waits at most one second; null means nothing was emitted, which is how the tests assert
     * silence.
     */
    private fun next(): CatalogUploadEvent? = runBlocking { withTimeoutOrNull(1000) { vm.events.first() } }

    /**
     * Fails with a ClassCastException if the next event is a Launch instead of a message.
     */
    private fun message(): Pair<CatalogUploadMessage, Int?> =
        (next() as CatalogUploadEvent.ShowMessage).let { it.message to it.retryAfterSeconds }

    /** Taps, expects a Launch, lets it through as the collector would and returns the browser. */
    private fun tapLaunchAndReturn(): CatalogUploadMessage {
        vm.onCatalogTap()
        val launch = next() as CatalogUploadEvent.Launch
        // A launch must be authorized before it is reported as started.
        assertTrue(vm.authorizeLaunch(launch.requestId))
        vm.onCustomTabLaunched(launch.requestId)
        assertTrue(vm.uiState.value.isOpening)
        // Stands for coming back from the browser; this clears isOpening and emits the return
        // message.
        vm.onHostResumed()
        assertFalse(vm.uiState.value.isOpening)
        return message().first
    }

    /**
     * Four bad responses: a plain http URL, a blank URL, an expiry only 30 s away, and an expiry
     * that is not a timestamp. Each one must end in INVALID_RESPONSE with no Launch.
     */
    @Test fun responseIsValidatedBeforeLaunch() {
        for (bad in listOf(ok(url = "http://up.example/x"), ok(url = " "), ok(inMs = 30_000),
            InitCatalogUploadResponse("https://up.example/x", "tomorrow", false, "X"))) {
            answer = { bad }
            vm.onCatalogTap()
            assertEquals(INVALID_RESPONSE to null, message())
            assertFalse(vm.uiState.value.isOpening)
        }
        // The locale sent is the app's language when supported; the hint key picks the return message.
        answer = { ok(hint = "CATALOG_UPLOAD_PREVIEW") }
        // The hint key CATALOG_UPLOAD_PREVIEW selects RETURNED_PREVIEW.
        assertEquals(RETURNED_PREVIEW, tapLaunchAndReturn())
        assertEquals("ja", calls.last().locale)
        // A second resume emits nothing, so the return message is shown once per launch.
        vm.onHostResumed()
        assertNull(next())
    }

    /**
     * Trace: the expiry is set 100 s ahead. After 60 s, 40 s remain, which is more than 30, so no
     * call is made. After 70 s, exactly 30 s remain, which is not more than 30, so a new call is
     * made. A new token is a new owner, so a third call follows even though the fresh expiry is
     * far off.
     */
    @Test fun cachedCapabilityIsReusedForTheSameOwnerWhileMoreThan30sRemain() {
        answer = { ok(inMs = 100_000, hint = "CATALOG_UPLOAD_RESUMED") }
        assertEquals(RETURNED_RESUMED, tapLaunchAndReturn())
        now += 60_000
        assertEquals(RETURNED_RESUMED, tapLaunchAndReturn())
        assertEquals(1, calls.size)
        now += 10_000 // exactly 30 s left: fetched again
        tapLaunchAndReturn()
        assertEquals(2, calls.size)
        jwt = "jwt-b"
        tapLaunchAndReturn()
        assertEquals(3, calls.size)
    }

    /**
     * A 409 is told apart by the body's code field, and an unparseable body falls back to
     * RUN_CONFLICT. A 429 passes retryAfterSeconds on, except that 0 becomes null. An unlisted
     * status such as 418 counts as a server error.
     */
    @Test fun statusCodesMapToMessages() {
        val cases = listOf(
            http(400) to (INVALID_REQUEST to null),
            http(403) to (FORBIDDEN to null),
            http(409, """{"code":"UPLOAD_IN_PROGRESS_BY_ANOTHER_USER"}""") to (BUSY_OTHER_USER to null),
            http(409, """{"code":"UPLOAD_OPERATION_IN_PROGRESS"}""") to (OPERATION_IN_PROGRESS to null),
            http(409, "not json") to (RUN_CONFLICT to null),
            http(429, """{"retryAfterSeconds":42}""") to (RATE_LIMITED to 42),
            http(429, """{"retryAfterSeconds":0}""") to (RATE_LIMITED to null),
            http(503) to (SERVER_ERROR to null),
            http(418) to (SERVER_ERROR to null),
            IOException("down") to (NETWORK_ERROR to null),
            IllegalStateException("odd") to (INVALID_RESPONSE to null),
        )
        for ((error, expected) in cases) {
            answer = { throw error }
            vm.onCatalogTap()
            // error.toString() names the failing case in the assertion message.
            assertEquals(error.toString(), expected, message())
            assertFalse(vm.uiState.value.isOpening)
        }
    }

    @Test fun ownerChangesAreRefused() {
        // A blank token counts as signed out, and no request is sent.
        jwt = " "
        vm.onCatalogTap()
        assertEquals(AUTH_REQUIRED to null, message())
        assertTrue(calls.isEmpty())

        // Token changed while the call was in flight: nothing launched or cached.
        jwt = "jwt-a"
        // The token is swapped inside the call, so the view model sees different owners before and
        // after the call.
        answer = { jwt = "jwt-b"; ok() }
        vm.onCatalogTap()
        assertEquals(AUTH_CHANGED to null, message())
        assertFalse(vm.uiState.value.isOpening)

        // Token changed between the Launch event and the launch itself: refused, and no return message.
        answer = { ok() }
        vm.onCatalogTap()
        val launch = next() as CatalogUploadEvent.Launch
        jwt = null
        assertFalse(vm.authorizeLaunch(launch.requestId))
        assertEquals(AUTH_CHANGED to null, message())
        vm.onHostResumed()
        assertNull(next())
    }

    /**
     * The second tap while a launch is pending sends no second request. A failure reported with
     * the first requestId after a new launch has started is ignored: no event, and isOpening stays
     * set. Only the current id's failure ends the attempt.
     */
    @Test fun tapsWhileOpeningAndStaleCallbacksAreIgnored() {
        vm.onCatalogTap()
        val first = next() as CatalogUploadEvent.Launch
        vm.onCatalogTap()
        assertEquals(1, calls.size)
        vm.onCustomTabLaunchFailed(first.requestId, noBrowser = true)
        assertEquals(NO_BROWSER to null, message())
        vm.onCatalogTap()
        val second = next() as CatalogUploadEvent.Launch
        vm.onCustomTabLaunchFailed(first.requestId, noBrowser = false)
        assertFalse(vm.authorizeLaunch(first.requestId))
        assertNull(next())
        assertTrue(vm.uiState.value.isOpening)
        vm.onCustomTabLaunchFailed(second.requestId, noBrowser = false)
        assertEquals(LAUNCH_FAILED to null, message())
    }
}
