package com.drarevo.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.service.VpnTunnelService
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.StandInBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Settings tab: language, contact sync, battery optimisation, sign out; MainActivity with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SettingsTabTest {
    // The language change runs in the screen's coroutine scope. With a standard test dispatcher its
    // continuations run here, on the main thread, as under the app's own dispatcher (the default
    // unconfined one would resume them on OkHttp's threads, where no toast can be made).
    private val effects = StandardTestDispatcher()
    /**
     * Passing a dispatcher for effects to createEmptyComposeRule is an experimental test API.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effects)

    companion object {
        private lateinit var backend: StandInBackend
        // Started once per class; the sync test stops and restarts it, so every test after that
        // one still finds it running.
        @BeforeClass @JvmStatic fun startStandIns() { backend = HostStandIns.start() }
        @AfterClass @JvmStatic fun stopStandIns() = backend.stop()
    }

    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()

    /** Runs the main looper, the screen's coroutines and frames until [done], for at most 15 s. */
    private fun await(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Each round idles the main looper, runs the coroutine tasks due now and advances
            // Compose by one frame; three rounds let work started by one of these reach the
            // others.
            repeat(3) { shadowOf(Looper.getMainLooper()).idle(); effects.scheduler.runCurrent(); compose.mainClock.advanceTimeByFrame() }
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Collects semantics nodes without asserting, so a text that is missing gives false rather
     * than a failure.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits until the text is on screen and clicks its first match, since several nodes can carry
     * the same text, then settles once.
     */
    private fun click(text: String) { await { shown(text) }; compose.onAllNodesWithText(text).onFirst().performClick(); await() }

    private fun openSettings(): ActivityController<MainActivity> {
        HostStandIns.forgetEarlierApplication()
        // Tokens issued by the backend for this owner are saved, so the activity starts signed in
        // as that owner.
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        app.prefs.onboardingCompleted = true
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        // Clicked through the helper, which waits for the bottom tab to be composed first.
        click("Settings")
        return controller
    }

    private fun clickAndToast(text: String): String? {
        // Counts toasts before the click, so only a toast raised by this click can end the wait.
        val before = ShadowToast.shownToastCount()
        click(text)
        // The sync shows "Checking connection…" and "Reading contacts…" before its result.
        await {
            ShadowToast.shownToastCount() > before &&
                ShadowToast.getTextOfLatestToast() !in setOf("Checking connection…", "Reading contacts…")
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun changingTheLanguageSavesItAndRecreatesTheActivityInIt() {
        val controller = openSettings()
        // Held to detect recreation: after the language change, controller.get() returns a
        // different activity instance.
        val first = controller.get()
        click("My language: English")
        // Each language option must be shown once the picker opens.
        assertTrue(listOf("Русский", "Қазақ", "Deutsch", "中文").all(::shown))
        click("Deutsch")
        await { controller.get() !== first }
        // The new language is saved both on the server for org-1 and in the local prefs, and the
        // recreated activity runs in that locale.
        assertEquals("de", backend.ownerLanguage("org-1"))
        assertEquals("de", app.prefs.appLanguage)
        assertEquals("de", controller.get().resources.configuration.locales[0].language)

        // Back on Settings, whether or not the recreated activity restored the tab.
        click("Settings")
        click("My language: Deutsch")
        // The save of org settings fails once with a 500, so neither the prefs nor the server move
        // off "de".
        backend.failNext("settings/org", 500)
        assertEquals("Could not save the language", clickAndToast("Español"))
        assertEquals("de", app.prefs.appLanguage)
        assertEquals("de", backend.ownerLanguage("org-1"))
    }

    @Test fun syncContactsSendsThePhoneBookAndReportsEachOutcome() {
        // Granted up front, so the sync reads the phone book instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        openSettings()
        // An empty phone book, which the sync reports without sending anything.
        HostStandIns.phoneBook()
        assertEquals("No contacts found on this phone", clickAndToast("Sync contacts"))

        HostStandIns.phoneBook("Dana Book" to "+7 (701) 000-00-03", "Zhanna" to "77010000004")
        assertEquals("Sync complete: 2 contacts updated", clickAndToast("Sync contacts"))
        // The formatted "+7 (701) 000-00-03" is stored under the key "77010000003", its digits
        // only.
        assertEquals("Dana Book", backend.state.phoneBook["org-1"]!!["77010000003"])

        backend.failNext("phone-book-sync", 404)
        assertEquals("Not found on the server", clickAndToast("Sync contacts"))
        backend.failNext("phone-book-sync", 500, """{"message":"boom"}""")
        assertEquals("Server error 500: {\"message\":\"boom\"}", clickAndToast("Sync contacts"))
        // A 401 whose token refresh is refused too: the session has expired.
        backend.failNext("phone-book-sync", 401)
        backend.failNext("auth/refresh", 401)
        assertEquals("Session expired. Sign in again.", clickAndToast("Sync contacts"))

        // Saves fresh tokens after the expired session, so the last call reaches the network step.
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        // With the backend down, the request cannot connect; the finally block restarts it so the
        // later tests still have a server.
        backend.stop()
        try {
            assertEquals("Server unavailable. Try again later.", clickAndToast("Sync contacts"))
        } finally {
            backend.start()
        }
    }

    @Test fun batteryButtonShowsUntilTheAppIsExemptAndOpensTheSystemRequest() {
        val controller = openSettings()
        click("Battery optimization")
        // Exactly one started activity must carry the request, and its data names this app's
        // package.
        val request = generateSequence { shadowOf(controller.get()).nextStartedActivity }
            .single { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals("package:${app.packageName}", request.dataString)

        // Marks the app exempt, then pauses and resumes, so the screen checks the exemption again
        // and drops the button.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        await()
        assertFalse(shown("Battery optimization"))
    }

    @Test fun signingOutClearsTheSessionStopsTheTunnelAndReturnsToWelcome() {
        // A PIN saved before sign-out, so the test can check that its hash is cleared along with
        // the tokens.
        app.prefs.savePin("1234")
        val controller = openSettings()
        val first = controller.get()
        click("Log out")
        await { controller.get() !== first && shown("Start free") }
        assertNull(app.prefs.jwtToken)
        assertNull(app.prefs.refreshToken)
        assertNull(app.prefs.secretChatsPinHash)
        // Drains every service the app started; one of them must be the tunnel service started
        // with its disconnect action.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == VpnTunnelService::class.java.name && it.action == VpnTunnelService.ACTION_DISCONNECT })
    }
}
