package com.drarevo.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.StandInBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

/** The Services tab, catalog upload and the CRM entry: MainActivity with the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ServicesTabTest {
    /**
     * An empty rule: Robolectric builds the activity, and the rule only finds and drives its
     * Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var backend: StandInBackend
        // One backend serves every test in the class, so a test clears whatever state it relies
        // on, such as the uploads, before using it.
        @BeforeClass @JvmStatic fun startStandIns() { backend = HostStandIns.start() }
        @AfterClass @JvmStatic fun stopStandIns() = backend.stop()
    }

    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()

    /** Runs the main looper (where the network results land) until [done], for at most 15 s. */
    private fun await(done: () -> Boolean) {
        // A wall-clock deadline, because the backend answers on other threads and the results take
        // real time to arrive.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Idles the main looper before Compose, so network results posted there reach the UI
            // state before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The order matters: the earlier application is dropped, the uploads are cleared and tokens
     * are saved with onboarding marked done, all before setup. This lets the launcher intent open
     * straight onto the signed-in tabs, where "Services" can be clicked.
     */
    private fun openServices(): ActivityController<MainActivity> {
        HostStandIns.forgetEarlierApplication()
        // Cleared so that after one catalog tap the upload map holds exactly one entry, which
        // single() relies on.
        backend.state.uploads.clear()
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        app.prefs.onboardingCompleted = true
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        compose.onNodeWithText("Services").performClick()
        return controller
    }

    private fun tapCatalogAndToast(): String? {
        // Takes the count first, so that await waits for a new toast rather than accepting one an
        // earlier tap left behind.
        val before = ShadowToast.shownToastCount()
        compose.onNodeWithText("Catalog").performClick()
        await { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun servicesTabListsItsServicesWithTheUnavailableOnesMarked() {
        openServices()
        compose.onNodeWithText("Catalog").assertIsEnabled()
        for (unavailable in listOf("AI agent", "Campaigns", "Analytics", "Templates")) {
            compose.onNodeWithText(unavailable).assertIsNotEnabled()
        }
        compose.onNodeWithText("Gateways").assertIsEnabled()
        compose.onNodeWithText("CRM").assertIsEnabled()
    }

    @Test fun catalogUploadOpensTheBrowserTabAndReportsTheReturn() {
        val controller = openServices()
        compose.onNodeWithText("Catalog").performClick()
        // Skips the permission requests the app makes at start.
        val activity = shadowOf(controller.get())
        var started: Intent? = null
        await {
            // Drains the activities started so far and keeps the first ACTION_VIEW one; it is
            // polled until the view starts.
            generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { started = it }
            started != null
        }
        assertEquals("https", started!!.data!!.scheme)
        // The browser is opened on the exact URL the backend issued for the upload.
        assertEquals(backend.state.uploads.values.single().url, started!!.dataString)
        compose.onNodeWithText("Opening…").assertExists()

        // Pausing and resuming stands for coming back from the browser tab, which the screen
        // answers with the "Catalog uploaded." toast.
        controller.pause().resume()
        compose.waitForIdle()
        assertEquals("Catalog uploaded.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Upload your products and prices").assertExists()
    }

    @Test fun catalogUploadSaysWhenNoBrowserIsThereWhenToWaitAndWhenToSignIn() {
        openServices()
        // The next upload init gets a 429 whose retryAfterSeconds of 42 shows up in the toast
        // text.
        backend.failNext("price-lists/upload/init", 429, """{"retryAfterSeconds":42}""")
        assertEquals("Too many attempts. Try again in 42 s.", tapCatalogAndToast())

        // With activity checks on, a start whose intent no activity resolves fails, so the view
        // intent finds no browser.
        shadowOf(app).checkActivities(true)
        assertEquals("No browser found to open the page.", tapCatalogAndToast())

        // Signed out underneath the screen, as a refused token refresh does.
        app.prefs.clear()
        // Once the prefs are cleared the app holds no tokens, so the tap asks the user to sign in
        // instead of calling the backend.
        assertEquals("Sign in to upload your catalog.", tapCatalogAndToast())
    }

    @Test fun crmEntryOpensTheCrmView() {
        openServices()
        compose.onNodeWithText("CRM").performClick()
        compose.onNodeWithText("CRM Kanban — Coming Soon").assertExists()
    }
}
