/*
 * Starts MainActivity under Robolectric against StandInBackend and checks what the user lands on,
 * tab switching, notification routing and sign-out. One backend runs for the whole class and is
 * started and stopped in the companion object, while each test signs in by saving issued tokens in
 * the app's prefs before launching. UI waits idle the main looper inside waitUntil, so posted work
 * runs while the test polls.
 */
package com.drarevo.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.ui.MainViewModel
import com.drarevo.stubs.FirebaseMessagingStandIn
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.StandInBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** App start and the navigation shell: MainActivity under Robolectric with the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var backend: StandInBackend

        @BeforeClass @JvmStatic fun startStandIns() { backend = HostStandIns.start() }
        @AfterClass @JvmStatic fun stopStandIns() { backend.stop() }
    }

    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()

    @Before fun freshApplication() = HostStandIns.forgetEarlierApplication()

    /**
     * Saves the issued tokens into prefs before launch, so the activity starts signed in. The
     * issued tokens are returned so a test can read the user id.
     */
    private fun signIn() = backend.issueTokens("owner@sunrise.test").also { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }

    /**
     * By default this is a launcher start. setup drives the activity to resumed, and the wait lets
     * the first composition settle before any assertion.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { compose.waitForIdle() }

    private fun escalation(conversationId: String) =
        Intent().putExtra("from_escalation", true).putExtra("conversation_id", conversationId)

    // A bottom-bar item: selectable, in the row that also holds the Network item.
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable() and hasParent(hasAnyChild(hasText("Network"))))

    /**
     * Waits up to 10 s for a message text from conv-1's chat, then checks that the bottom bar,
     * found through its Network item, is not shown.
     */
    private fun assertOnChatOfConv1() {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Great, I want to order six for delivery").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Network").assertDoesNotExist()
    }

    @Test fun coldStartSignedOutShowsWelcome() {
        launch()
        compose.onNodeWithText("WhatsApp CRM with an AI agent").assertExists()
        compose.onNodeWithText("Start free").assertExists()
        // The missing Chats tab shows that the signed-out start does not render the bottom bar.
        compose.onNodeWithText("Chats").assertDoesNotExist()
    }

    @Test fun signedInShowsInboxAndEachTabOpensItsScreen() {
        signIn()
        launch()
        tab("Chats").assertIsSelected()
        for (label in listOf("Services", "Network", "Settings")) {
            tab(label).performClick()
            tab(label).assertIsSelected()
        }
        // Sync contacts is expected on the Settings tab, the last one clicked.
        compose.onNodeWithText("Sync contacts").assertExists()
        tab("Chats").performClick()
        tab("Chats").assertIsSelected()
    }

    @Test fun aSignedInStartRegistersTheInstallsFcmTokenAfterARefusedRegistration() {
        val user = signIn().userId
        // Makes the next fcm-token registration fail with HTTP 500. The test then waits for the
        // logged failure, so that only the later launch can register the token.
        backend.failNext("notifications/fcm-token", 500)
        FirebaseMessagingStandIn.deliverToken()
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("DrarevoFCM").any { it.msg.startsWith("Failed to register") } }
        launch()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Passes once the backend holds, for this user, the token that
            // FirebaseMessagingStandIn delivered.
            FirebaseMessagingStandIn.token.let { it != null && backend.state.fcmTokens[user] == it }
        }
    }

    @Test fun escalationTapOnColdStartOpensTheChat() {
        signIn()
        val activity = launch(escalation("conv-1")).get()
        assertOnChatOfConv1()
        // After the chat opens, the pending route is null again.
        assertNull(activity.viewModel.pendingNavRoute.value)
    }

    @Test fun escalationTapWhileRunningOpensTheChat() {
        signIn()
        val controller = launch()
        tab("Chats").assertIsSelected()
        // newIntent sends the escalation to the running activity, testing the path used when the
        // app is already open.
        controller.newIntent(escalation("conv-1"))
        assertOnChatOfConv1()
    }

    @Test fun notificationExtrasGiveTheRoute() {
        val vm = MainViewModel(app)
        // A plain launcher intent gives no route. open_translations, or from_escalation without a
        // conversation id, gives "main". from_escalation with conversation_id "conv-9" gives
        // "chat/conv-9".
        vm.handleNavigationIntent(Intent(Intent.ACTION_MAIN))
        assertNull(vm.pendingNavRoute.value)
        vm.handleNavigationIntent(Intent().putExtra("open_translations", true))
        assertEquals("main", vm.pendingNavRoute.value)
        vm.handleNavigationIntent(Intent().putExtra("from_escalation", true))
        assertEquals("main", vm.pendingNavRoute.value)
        vm.handleNavigationIntent(escalation("conv-9"))
        assertEquals("chat/conv-9", vm.pendingNavRoute.value)
    }

    @Test fun signingOutReturnsToWelcomeWithTheBackStackCleared() {
        signIn()
        val activity = launch().get()
        tab("Settings").performClick()
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Start free").assertExists()
        assertNull(app.prefs.jwtToken)
        // Back finishes the activity, which shows the Welcome screen was the only entry left after
        // logout.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
