/*
 * Runs DrarevoApp's data-layer jobs under Robolectric against a StandInBackend that is started
 * once for the class: app start, Room migration, config parsing, token refresh, diagnostics upload
 * and phone book sync. The backend must be running before the first DrarevoApp is built, because
 * the app reads the backend's address when it creates its clients. Each test signs in by asking
 * the backend for tokens and saving them in app.prefs. Before saving, signIn joins the jobs
 * already running in the app's applicationScope, so work started by onCreate cannot interleave
 * with the test's own calls. tearDown undoes what each app start installs process-wide: Timber
 * trees and the default uncaught-exception handler.
 */
package com.drarevo.app.data

import android.Manifest
import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.AdsConfig
import com.drarevo.app.data.api.AppConfigResponse
import com.google.gson.GsonBuilder
import com.drarevo.stubs.FakeAndroidKeyStore
import com.drarevo.app.util.PhoneBookSyncManager
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.StandInBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import timber.log.Timber

/** The data layer's jobs as DrarevoApp joins them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DataLayerJobsTest {
    companion object {
        // Started before any DrarevoApp exists: the app reads the backend URL when it builds its clients.
        lateinit var backend: StandInBackend
        /**
         * Captured before any test runs, so that tearDown can restore the JVM-wide handler that
         * each app start replaces with its crash recorder.
         */
        private var defaultHandler: Thread.UncaughtExceptionHandler? = null
        @BeforeClass @JvmStatic fun startBackend() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            backend = StandInBackend().also { it.start() }
        }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
        const val EMAIL = "owner@sunrise.test"
    }

    private val app = ApplicationProvider.getApplicationContext<DrarevoApp>()

    @After fun tearDown() {
        Timber.uprootAll()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    /**
     * Polls cond every 20 ms on the test thread; once 5 s have passed, check throws
     * IllegalStateException naming what, and the test fails.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    // onCreate's diagnostics flush runs on its own (and sends nothing without a user): let it end
    // before signing in, so that it does not race the calls a test makes.
    private fun signIn() = backend.issueTokens(EMAIL).also {
        runBlocking {
            // applicationScope is private, so it is read by reflection. Only jobs that are its
            // children at this moment are joined; jobs launched afterwards are not awaited.
            val scope = DrarevoApp::class.java.getDeclaredField("applicationScope").apply { isAccessible = true }.get(app) as CoroutineScope
            scope.coroutineContext[Job]!!.children.forEach { job -> job.join() }
        }
        app.prefs.saveAuthTokens(it.accessToken, it.refreshToken)
    }

    /**
     * Looks for an upload whose event JSON has this message.
     */
    private fun uploaded(message: String) = backend.state.diagnostics.any { it.event.get("message").asString == message }

    @Test fun appStartCreatesChannelsRecordsCrashesAndFlushesDiagnostics() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("escalation", "keyword_alert", "translations", "gateway_status"), channels.toSet())
        // The test expects schema version 19 on a fresh install.
        assertEquals(19, app.database.openHelper.readableDatabase.version)

        // Calls the installed handler directly on the test thread. The crash is recorded while no
        // user is signed in, so it stays among the unsent rows.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // single fails if the DAO holds no CRASH row, or more than one.
        val crash = runBlocking { app.database.diagnosticEventDao().getUnsent() }.single { it.category == "CRASH" }
        assertEquals("FATAL" to "boom", crash.level to crash.message)

        // A start with a signed-in user uploads what earlier runs recorded.
        signIn()
        // onCreate is called a second time by hand, so that its start-up flush runs with the
        // tokens just saved.
        app.onCreate()
        await("crash row uploaded") { uploaded("boom") }
    }

    @Test fun databaseOfAnOldVersionIsMigratedTo19KeepingItsRows() {
        // The file is written before app.database is first used in this test. Room therefore finds
        // a version-2 database and has to migrate it up to 19, instead of creating a new one.
        app.getDatabasePath("drarevo-db").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("drarevo-db"), null).use { db ->
            db.execSQL("CREATE TABLE conversations (id TEXT NOT NULL PRIMARY KEY, gatewayId TEXT NOT NULL, gatewayName TEXT NOT NULL, status TEXT NOT NULL, unreadCount INTEGER NOT NULL, channel TEXT NOT NULL)")
            db.execSQL("INSERT INTO conversations VALUES ('c1', 'gw-1', 'Shop', 'OPEN', 3, 'WHATSAPP')")
            db.version = 2
        }
        val c = runBlocking { app.database.chatDao().getConversationById("c1") }!!
        // Columns added since version 2 come back with their defaults: aiMode DEFAULT, type
        // PERSONAL, isSecret false and contactPhone null. The seeded unreadCount of 3 survives the
        // migration.
        assertEquals(listOf<Any?>(3, "DEFAULT", "PERSONAL", false, null), listOf(c.unreadCount, c.aiMode, c.type, c.isSecret, c.contactPhone))
        assertEquals(19, app.database.openHelper.readableDatabase.version)
    }

    @Test fun configAnswerWithoutItsAdsKeysKeepsTheDefaults() {
        // The app's converter: Gson, lenient.
        val config = GsonBuilder().setLenient().create().fromJson("""{"support_whatsapp_number":"77010000000"}""", AppConfigResponse::class.java)
        // Only the support number is present, so the assertion requires the missing ads keys to
        // yield AdsConfig() and an empty list, not null.
        assertEquals(AdsConfig() to emptyList<Any>(), config.adsConfig to config.customAds)
    }

    @Test fun expiredTokenIsRefreshedAndTheRequestRetried() {
        val old = signIn()
        backend.expireAccessTokens()
        // The request carries the old token in its header. The list can only come back if the 401
        // leads to a refresh and a retry.
        assertTrue(runBlocking { app.api.getGateways("Bearer ${old.accessToken}") }.isNotEmpty())
        // Both tokens are rotated, and the new pair is saved in prefs.
        assertNotEquals(old.accessToken, app.prefs.jwtToken)
        assertNotEquals(old.refreshToken, app.prefs.refreshToken)
    }

    @Test fun refusedRefreshClearsTheSessionThrottledKeepsItServerErrorIsRetried() {
        FakeAndroidKeyStore.install()
        // The header token x is always refused, so every call begins with a 401 and goes through
        // the refresh path. runCatching turns a thrown HttpException into a failed Result.
        fun callWithExpiredToken() = runCatching { runBlocking { app.api.getGateways("Bearer x") } }

        signIn(); backend.expireAccessTokens()
        // A 503 on the refresh is retried, so the original call still succeeds.
        backend.failNext("auth/refresh", 503)
        assertTrue(callWithExpiredToken().isSuccess)

        val kept = signIn(); backend.expireAccessTokens()
        // A 429 gives up without clearing anything: the original 401 reaches the caller as an
        // HttpException, and the refresh token is kept.
        backend.failNext("auth/refresh", 429)
        assertEquals(401, (callWithExpiredToken().exceptionOrNull() as HttpException).code())
        assertEquals(kept.refreshToken, app.prefs.refreshToken)

        // The backend never issued these tokens, so it refuses the refresh outright, and the app
        // clears both tokens.
        app.prefs.saveAuthTokens("stale", "revoked")
        assertEquals(401, (callWithExpiredToken().exceptionOrNull() as HttpException).code())
        assertNull(app.prefs.jwtToken)
        assertNull(app.prefs.refreshToken)
    }

    @Test fun timberLogsAreStoredThenUploadedInOneBatchAndMarkedSent() {
        val dao = app.database.diagnosticEventDao()
        fun log(message: String) {
            Timber.tag("SYNC").w(message)
            // Storing happens after the log call returns, so the row is awaited. The SYNC tag
            // becomes its category and w() becomes its WARN level.
            await("$message stored") { runBlocking { dao.getUnsent() }.any { it.message == message && it.category == "SYNC" && it.level == "WARN" } }
        }
        fun unsent(message: String) = runBlocking { dao.getUnsent() }.any { it.message == message }

        log("diag-probe")
        // A result of -1 means nothing was sent; with no signed-in user, the row stays unsent.
        assertEquals(-1, runBlocking { app.diagnosticUploadManager.flush() })   // no user: nothing sent
        signIn()
        // A successful flush returns how many rows it sent, which here includes at least the
        // probe.
        assertTrue(runBlocking { app.diagnosticUploadManager.flush() } >= 1)
        // Each uploaded event carries the session id of this app run.
        assertTrue(backend.state.diagnostics.any { it.event.get("message").asString == "diag-probe" && it.sessionId == app.diagnosticsSessionId })
        assertFalse(unsent("diag-probe"))

        log("diag-probe-2")
        // The next batch upload answers 500: flush reports -1, the row stays unsent, and the
        // following flush sends it.
        backend.failNext("diagnostics/batch", 500)
        assertEquals(-1, runBlocking { app.diagnosticUploadManager.flush() })
        assertTrue(unsent("diag-probe-2"))
        assertTrue(runBlocking { app.diagnosticUploadManager.flush() } >= 1)
        assertTrue(uploaded("diag-probe-2"))
    }

    private fun phoneBook(vararg rows: Pair<String, String>) {
        // READ_CONTACTS is granted first, because the sync reads the device contacts seeded next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        HostStandIns.phoneBook(*rows)
        signIn()
    }

    @Test fun phoneBookIsSentToTheBackendAndTheSyncTimeStored() {
        phoneBook("Dana Book" to "+7 (701) 000-00-03", "Ali" to "12")
        runBlocking { PhoneBookSyncManager.triggerPhoneBookSyncIfNeeded(app) }
        // Numbers are sent with only their digits under organisation org-1, so +7 (701) 000-00-03
        // is stored as 77010000003.
        assertEquals("Dana Book", backend.state.phoneBook["org-1"]!!["77010000003"])
        // The sync time is stamped as the current time, so it falls within the last minute.
        assertTrue(app.prefs.phoneBookSyncedAt > System.currentTimeMillis() - 60_000)
    }

    @Test fun syncRunsOnceADayAndTopUpSendsOnlyNumbersLackingAName() {
        phoneBook("Dana Book" to "77010000003", "Zhanna" to "+77010000004", "Marco R" to "77010000002")
        backend.state.phoneBook.clear()
        // Clearing the backend's phone book and the names of ct-3 and ct-4 leaves the numbers
        // ending in 03 and 04 as the only ones without a name.
        backend.state.contacts.values.filter { it.id == "ct-3" || it.id == "ct-4" }.forEach { it.name = null }

        // A sync one minute ago is still within the day, so the trigger sends nothing.
        app.prefs.phoneBookSyncedAt = System.currentTimeMillis() - 60_000
        runBlocking { PhoneBookSyncManager.triggerPhoneBookSyncIfNeeded(app) }
        assertTrue(backend.state.phoneBook.isEmpty())

        // The top-up does not wait for the daily sync. It sends only the numbers whose contacts
        // lack a name, and +77010000004 is normalised like the rest.
        runBlocking { PhoneBookSyncManager.topUpMissingNames(app) }
        assertEquals(setOf("77010000003", "77010000004"), backend.state.phoneBook["org-1"]!!.keys)
    }
}
