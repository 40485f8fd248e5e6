package com.drarevo.app

import android.Manifest
import android.os.Looper
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.annotation.Config
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.Intent
import org.junit.Before
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.NoGoogleAccountStandIn
import com.drarevo.stubs.StandInBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The signed-out path: Welcome, the onboarding wizard and its AI set-up, the language step, Login. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInJobsTest {
    /**
     * Shared by every test in the class; accounts, tokens and gateways built by one test stay
     * there for the next.
     */
    companion object {
        private lateinit var backend: StandInBackend

        @BeforeClass @JvmStatic fun startBackend() { backend = HostStandIns.start() }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    // Robolectric keeps AndroidViewModelFactory's static instance, and with it the first test's
    // application, from test to test; each test starts without it.
    @get:Rule(order = 0) val freshFactory = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                HostStandIns.forgetEarlierApplication()
                base.evaluate()
            }
        }
    }
    /**
     * Empty because the activity is built by Robolectric in launch, not by the rule.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()
    private lateinit var activity: MainActivity

    /**
     * Runs after both rules for each test, so every test starts from a newly created activity on
     * the Welcome screen.
     */
    @Before fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    }

    /**
     * No scrolling, for the nodes on screens that do not scroll.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    // Inside the wizard, which scrolls.
    private fun clickIn(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds icons by content description and scrolls to them before clicking.
     */
    private fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performScrollTo().performClick()
    // The main looper runs between checks, so view-model coroutines resumed there go on.
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Welcome → Start free → the wizard's stages; stops on the stage given (1..4) or leaves by Done. */
    private fun wizard(toStage: Int = 5) {
        click("Start free")
        clickIn("Start")
        repeat(minOf(toStage, 4) - 1) { clickIn("Continue") }
        if (toStage > 4) clickIn("Done")
    }

    private fun reachLogin() {
        wizard()
        // Done leads to the language step; its Continue keeps the default language and goes on to
        // Login.
        waitFor("Your language")
        click("Continue")
        waitFor("Sign in with Google")
    }

    @Test fun newUserGoesThroughOnboardingAndLanguageToLoginThenInboxAsGuest() {
        wizard()
        waitFor("Your language")
        // Typing narrows the language list, so the German row comes into view.
        compose.onNodeWithText("Search language").performTextInput("germ")
        click("German — Deutsch")
        // The only toggleable node on the language step; after this click the org's
        // translationEnabled is expected to be false.
        compose.onNode(isToggleable()).performClick()
        click("Continue")
        waitFor("Save your data")
        // Backing out of "Save your data" leaves the user signed in as a guest and shows the
        // inbox.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Chats")

        val prefs = app.prefs
        assertTrue(prefs.isAnonymous)
        assertTrue(prefs.onboardingCompleted)
        assertEquals("de", prefs.appLanguage)
        // Exactly one anonymous user on the backend carries this device's id, and its org got the
        // language chosen on the step.
        val user = backend.state.users.values.single { it.isAnonymous && it.deviceId == prefs.deviceId }
        val settings = backend.state.orgSettings.getValue(user.orgId)
        assertEquals("de", settings.ownerLanguage)
        assertEquals(false, settings.translationEnabled)
    }

    @Test fun signInWithEmailLandsOnInboxAndRegistersFcmTokenWrongPasswordStays() {
        reachLogin()
        // Set before signing in, so the token is registered for the user once the sign-in
        // succeeds.
        app.prefs.pendingFcmToken = "fcm-token-1"
        compose.onNodeWithText("Email").performTextInput("owner@sunrise.test")
        compose.onNodeWithText("Password").performTextInput("wrong")
        // Takes the clickable node whose text is exactly "Sign in", which is the button and not
        // other text on the screen.
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        waitFor("Wrong email or password")
        // A wrong password keeps the guest session.
        assertTrue(app.prefs.isAnonymous)

        compose.onNodeWithText("Password").performTextReplacement("sunrise-pass-1")
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        waitFor("Chats")
        assertFalse(app.prefs.isAnonymous)
        // The saved access token is one the backend issued for user-1.
        assertEquals("user-1", backend.state.accessTokens.getValue(app.prefs.jwtToken!!).userId)
        // Polled, since the token is registered after the inbox has already shown.
        compose.waitUntil(5_000) { backend.state.fcmTokens["user-1"] == "fcm-token-1" }
    }

    @Test fun wizardGatewaysLinkOfAFreshInstallShowsTheNewAccountsGatewayList() {
        // Stops on stage 1, whose Gateways link opens the list for the new guest account.
        wizard(toStage = 1)
        clickIn("Gateways")
        waitFor("Status: OFFLINE")
        compose.onNodeWithText("WhatsApp").assertExists()
        // The new account's gateway shows as OFFLINE, not as starting.
        compose.onNodeWithText("Gateway is starting…").assertDoesNotExist()
    }

    @Test fun googleSignInWithoutAccountShowsNoAccountDialogWhoseActionOpensAddAccount() {
        // Installed on this activity before Login is reached, so the Google sign-in finds no
        // account.
        NoGoogleAccountStandIn.install(activity)
        reachLogin()
        click("Sign in with Google")
        waitFor("No Google account")
        click("Add account")
        // The dialog's action starts the system's add-account screen.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun aiSetupSendsTypedAndRecordedAnswersAndAppliesTheGeneratedPrompt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that gives four buffers of silence, then nothing.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Counts reads: the first four return the whole requested size after 20 ms, and every
            // read after that returns 0.
            var reads = 0
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int =
                if (reads++ < 4) size.also { Thread.sleep(20) } else 0
        })
        wizard(toStage = 2)
        clickIn("Set up with AI")
        waitFor("Tell me about your business")
        compose.onNode(hasSetTextAction()).performTextInput("We bake bread")
        clickIcon("Send")
        waitFor("How should the assistant talk")
        clickIcon("Send voice message")
        waitFor("Recording…")
        // Real time for the recorder to read its buffers before the second tap stops it.
        Thread.sleep(300)
        clickIcon("Send voice message")
        // The second tap sends the recording as the answer to the second question, after which the
        // assistant reports the prompt it wrote.
        waitFor("I have written your assistant's instructions")
        waitFor("Generated prompt")
        clickIn("Use this")
        waitFor("Prompt saved")

        val user = backend.state.users.values.single { it.isAnonymous && it.deviceId == app.prefs.deviceId }
        val prompt = backend.state.primaryGateway(user.orgId)?.systemPrompt
        assertNotNull(prompt)
        // The saved prompt holds the typed answer and the recorded one, so both reached the prompt
        // generation.
        assertTrue(prompt!!.contains("We bake bread") && prompt.contains("Voice message"))
    }
}
