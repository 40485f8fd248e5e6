/*
 * Drives MainActivity's campaign, contact-picker and AI-agent screens through Compose semantics
 * against a StandInBackend, then checks what the backend stored. Before each test, the backend's
 * campaigns are cleared and the owner is signed in with onboarding done and gw-1 selected, so open
 * can start the activity directly on a route. Helpers find nodes by their text and scroll them
 * into view when they sit in a scrollable container. waitUntil idles the main looper between
 * checks, so request continuations can finish. st and settings read the backend's state; settings
 * is organisation org-1's settings.
 */
package com.drarevo.app.ui.campaign

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.FakeAndroidKeyStore
import com.drarevo.app.MainActivity
import com.drarevo.app.schedule.AgentSchedule
import com.drarevo.app.schedule.AgentScheduleMode.ALWAYS
import com.drarevo.app.schedule.AgentScheduleMode.WINDOW
import com.drarevo.app.ui.MainViewModel
import com.drarevo.stubs.Campaign
import com.drarevo.stubs.StandInBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Campaigns, the contact picker and the AI agent, each opened by its route in MainActivity, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        // Started before the app exists: DrarevoApp reads the backend's address when it builds its clients.
        private lateinit var backend: StandInBackend
        @BeforeClass @JvmStatic fun startBackend() { backend = StandInBackend().also { it.start() } }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()
    private val st get() = backend.state
    private val settings get() = st.orgSettings.getValue("org-1")

    @Before fun signIn() {
        HostStandIns.forgetEarlierApplication()
        FakeAndroidKeyStore.install()
        // The backend outlives tests, and campaign lookups by name expect a single match, so
        // earlier campaigns are removed.
        st.campaigns.clear()
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        app.prefs.onboardingCompleted = true
        // The campaign and agent screens act on the selected gateway, gw-1.
        app.prefs.selectedGatewayId = "gw-1"
    }

    /** MainActivity started on [route], as an explicit navigation deep link (destination ids are the routes' hashes; the graph's is 0). */
    private fun open(route: String) {
        val id = "android-app://androidx.navigation/$route".hashCode()
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)
            .putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(0, id))).setup()
        compose.waitForIdle()
    }

    // The main looper runs between checks, so the requests' continuations go on.
    private fun waitUntil(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /**
     * substring lets a wait match part of a longer label, such as the opening of the default
     * prompt.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * runCatching drops the failure when the node has no scrollable ancestor, leaving it as found.
     */
    private fun shown(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }
    private fun type(label: String, text: String) = shown(label).performTextReplacement(text)
    private fun tap(text: String) = shown(text).performClick()
    /**
     * Matches only text inside a dialog, so a dialog button is not confused with a button of the
     * same name behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * The daily-limit slider is the only node with SetProgress, and the lambda passes value to its
     * setter.
     */
    private fun slideTo(value: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    /**
     * single fails when no campaign, or more than one, has that name.
     */
    private fun campaign(name: String) = st.campaigns.values.single { it.name == name }

    private fun fillNameAndTemplate(name: String) {
        type("Campaign name", name)
        type("Message text", "Hello {name}, fresh croissants at 8")
    }

    /** 24 personal chats on the gateway, so daily limits of 10 and 20 leave a started campaign running. */
    private fun moreChats() = repeat(21) { backend.deliverIncoming("7701555%04d".format(it), "hi") }

    /** Creates the campaign and waits for the start confirmation with the recipients' count. */
    private fun createAndConfirm(count: Int) {
        tap("New campaign")
        // The confirmation text carries the recipient count, so the wait also checks the count.
        waitForText("Send this campaign to $count contacts now?")
    }

    @Test fun createToAllContacts_startsAndTheListShowsItRunning() {
        // moreChats adds 21 chats from numbers 77015550000 to 77015550020, because %04d pads the
        // index to four digits.
        moreChats()
        open("campaign_list")
        tap("Create campaign")
        fillNameAndTemplate("Spring sale")
        // A daily limit of 10, below the 24 recipients, keeps the started campaign RUNNING.
        slideTo(10f)
        type("Send from (hour, 0–23)", "8")
        type("Send until (hour, 0–23)", "18")
        createAndConfirm(24)
        inDialog("Start").performClick()
        waitForText("Running")
        compose.onNodeWithText("Spring sale").assertExists()
        val c = campaign("Spring sale")
        // The test expects sentCount to equal the limit of 10 right after the start.
        assertEquals(listOf("ALL", "RUNNING", 10, 8, 18, 10), listOf(c.targetType, c.status, c.dailyLimit, c.sendFromHour, c.sendToHour, c.sentCount))
    }

    @Test fun createWithKeywords_previewCountsTheMatchesAndTheCampaignTargetsTheirPhones() {
        open("campaign_create")
        fillNameAndTemplate("Croissant fans")
        tap("Contacts by keyword")
        // Searches answered late: one replaced by a newer search reports no error, and a result for
        // text edited since shows nothing.
        val release = CountDownLatch(1)
        // held confirms the thread owns backend.lock before any search is sent; requests needing
        // the lock wait until release.
        val held = CountDownLatch(1)
        thread { synchronized(backend.lock) { held.countDown(); release.await() } }
        held.await()
        type("Keyword from chat history", "flour")
        tap("Search")
        // The keyword field is found by its current text, flour.
        type("flour", "croissants")
        tap("Search")
        // The text changes after the second search, so that search's result is stale when it
        // arrives.
        type("croissants", "croissants, sunday")
        release.countDown()
        fun counts() = compose.onAllNodes(hasText("contacts found", substring = true)).fetchSemanticsNodes()
        // This wait is expected to time out, since no count should appear; runCatching keeps the
        // timeout from failing the test.
        runCatching { compose.waitUntil(3_000) { shadowOf(Looper.getMainLooper()).idle(); counts().isNotEmpty() } }
        assertEquals(0, counts().size)
        assertEquals(null, ShadowToast.getLatestToast())
        tap("Search")
        // A new search on the current text is answered, and two contacts match.
        waitForText("2 contacts found")
        slideTo(130f)
        compose.onNodeWithText("Daily limit: 130 messages").assertExists()
        createAndConfirm(2)
        val c = campaign("Croissant fans")
        // Keyword targeting is sent as SELECTED, with the matched phones.
        assertEquals(Triple("SELECTED", listOf("77010000001", "77010000003"), 130), Triple(c.targetType, c.phones, c.dailyLimit))
    }

    @Test fun createWithPickedContacts_theSelectionComesBackToTheFormAndIsSent() {
        open("campaign_create")
        fillNameAndTemplate("Cake offer")
        tap("Choose contacts manually")
        tap("Choose contacts")
        waitForText("Aigerim")
        type("Search by name or phone", "mar")
        // Filtering by mar hides contacts that match neither by name nor by phone.
        compose.onNodeWithText("Aigerim").assertDoesNotExist()
        tap("Marco Rossi")
        // The Done label shows how many contacts are picked.
        tap("Done (1)")
        waitForText("1 contacts selected")
        createAndConfirm(1)
        assertEquals(listOf("77010000002"), campaign("Cake offer").phones)
    }

    @Test fun list_editsStartsCancelsAndDeletesACampaign() {
        moreChats()
        // A draft campaign placed directly into the backend's state for the list to show.
        st.campaigns["camp-a"] = Campaign("camp-a", "Autumn", "Hi", orgId = "org-1", gatewayId = "gw-1")
        open("campaign_list")
        waitForText("Draft")
        tap("Edit")
        // Waits until a text field in the edit form holds the stored name.
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("Autumn")).fetchSemanticsNodes().isNotEmpty() }
        type("Campaign name", "Autumn sale")
        slideTo(120f)
        compose.onNodeWithText("Daily limit: 120 messages").assertExists()
        tap("SAVE")
        waitUntil { st.campaigns.getValue("camp-a").name == "Autumn sale" }
        assertEquals(120, st.campaigns.getValue("camp-a").dailyLimit)
        // The edit form comes back with the saved stop; 20 of the 24 chats leave the started campaign running.
        waitForText("Edit")
        tap("Edit")
        waitForText("Daily limit: 120 messages")
        slideTo(20f)
        tap("SAVE")
        // The second save must reach the backend before Start is tapped.
        waitUntil { st.campaigns.getValue("camp-a").dailyLimit == 20 }

        waitForText("Start")
        tap("Start")
        waitForText("Running")
        compose.onNodeWithText("Autumn sale").assertExists()
        tap("Cancel campaign")
        waitForText("Cancelled")
        assertEquals("CANCELLED", campaign("Autumn sale").status)
        tap("Delete")
        // Deleting removes the campaign from the backend first, then from the list.
        waitUntil { st.campaigns.isEmpty() }
        waitUntil { compose.onAllNodes(hasText("Autumn sale")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aiAgent_promptCatalogPolicyAndSchedule() {
        // With no prompt stored for the gateway, the screen shows a default prompt.
        st.gateways.getValue("gw-1").systemPrompt = null
        settings.apply { catalogReplyMode = "REVIEW_ALL"; agentScheduleMode = "ALWAYS" }
        open("ai_agent")
        waitForText("You are the friendly WhatsApp assistant of Sunrise Bakery", substring = true)
        // The prompt field is the only text field on the screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("Greet every client by name.")
        tap("Save")
        waitUntil { st.gateways.getValue("gw-1").systemPrompt == "Greet every client by name." }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Prompt saved" }
        tap("Reset")
        inDialog("Reset").performClick()
        // Confirming the reset in its dialog removes the custom prompt from the field.
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("Greet", substring = true)).fetchSemanticsNodes().isEmpty() }

        // The single toggle switches the catalog reply mode from REVIEW_ALL to AUTO_SEND_FOUND.
        compose.onNode(isToggleable()).performClick()
        waitForText("Send automatically")
        assertEquals("AUTO_SEND_FOUND", settings.catalogReplyMode)

        tap("The AI agent works around the clock")
        inDialog("Working hours only").performClick()
        inDialog("From").performTextReplacement("09:00")
        inDialog("To").performTextReplacement("09:00")
        // Equal times show the error and disable Save.
        inDialog("Start and end time must differ.").assertExists()
        inDialog("Save").assertIsNotEnabled()
        inDialog("To").performTextReplacement("18:00")
        inDialog("Save").assertIsEnabled().performClick()
        // A confirmation dialog follows the first Save.
        inDialog("Confirm schedule").assertExists()
        inDialog("Save").performClick()
        waitForText("The AI agent works from 09:00 to 18:00")
        // 09:00 and 18:00 are stored as minutes of the day: 9×60 = 540 and 18×60 = 1080.
        assertEquals(listOf<Any?>("WINDOW", 540, 1080), listOf(settings.agentScheduleMode, settings.agentWindowStartMin, settings.agentWindowEndMin))
    }

    @Test fun createButtonFollowsTheFormRules_andAFailedCreateKeepsTheForm() {
        open("campaign_create")
        val create = compose.onNodeWithText("New campaign")
        // The button starts disabled because the name and message text are empty.
        create.performScrollTo().assertIsNotEnabled()
        fillNameAndTemplate("Rules")
        create.performScrollTo().assertIsEnabled()
        // Without a selected gateway a click creates nothing and leaves the button usable.
        app.prefs.selectedGatewayId = null
        create.performClick().assertIsEnabled()
        app.prefs.selectedGatewayId = "gw-1"
        // Each triple is from hour, until hour and whether the form may be created. An until hour
        // before the from hour, two equal hours and an until of 24 are refused; 0 to 23 is
        // accepted.
        for ((from, to, ok) in listOf(Triple("20", "9", false), Triple("10", "10", false), Triple("9", "24", false), Triple("0", "23", true))) {
            type("Send from (hour, 0–23)", from)
            type("Send until (hour, 0–23)", to)
            create.performScrollTo().apply { if (ok) assertIsEnabled() else assertIsNotEnabled() }
        }
        // The reply window counts only with a reply prompt: 1..168 hours.
        tap("AI agent for replies")
        type("Reply window (hours)", "0")
        // A window of 0 is accepted while there are no instructions, and refused once instructions
        // are typed.
        create.performScrollTo().assertIsEnabled()
        type("Reply instructions", "Offer a discount")
        create.performScrollTo().assertIsNotEnabled()
        type("Reply window (hours)", "168")
        create.performScrollTo().assertIsEnabled()
        // Keyword targeting needs a found preview, manual targeting a picked contact.
        tap("Contacts by keyword")
        // No search has found contacts yet, so keyword targeting cannot be created.
        create.performScrollTo().assertIsNotEnabled()
        tap("Choose contacts manually")
        // No contact has been picked, so manual targeting cannot be created either.
        create.performScrollTo().assertIsNotEnabled()
        tap("All contacts")

        // The trailing $ makes the pattern match only the create request, not paths below it,
        // which answers with a 400 and a JSON message.
        backend.failNext("/api/v1/campaigns$", 400, """{"statusCode":400,"message":"Bad template"}""")
        create.performScrollTo().performClick()
        // The toast text carries the status code.
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("400") == true }
        create.performScrollTo().assertIsEnabled()
        assertEquals(0, st.campaigns.size)
        // The form stays filled and usable, and the backend holds no campaign.
        compose.onNodeWithText("Rules").assertExists()
    }

    @Test fun orgSettingsMapToTheAgentSchedule() {
        // Built outside any activity; loadSettings reads org-1's settings from the backend.
        val vm = MainViewModel(app)
        fun loaded(mode: String?, start: Int?, end: Int?, tz: String? = null): AgentSchedule? {
            settings.apply { agentScheduleMode = mode; agentWindowStartMin = start; agentWindowEndMin = end; agentScheduleTz = tz }
            val before = vm.agentSchedule.value
            vm.loadSettings()
            // When the mapped value equals the previous one, the wait times out, and the current
            // value is still returned for checking.
            runCatching { waitUntil { vm.agentSchedule.value != before } }
            return vm.agentSchedule.value
        }
        assertEquals(AgentSchedule(WINDOW, 600, 1200, "Europe/Rome"), loaded("WINDOW", 600, 1200, "Europe/Rome"))
        // A window the schedule cannot use is the default schedule; an unknown or missing mode is ALWAYS.
        assertEquals(AgentSchedule(), loaded("WINDOW", 600, 600))
        // An unknown mode maps to ALWAYS but keeps the stored minutes.
        assertEquals(AgentSchedule(ALWAYS, 100, 200), loaded("NIGHT_SHIFT", 100, 200))
        // With no mode and no minutes, the result is ALWAYS with 1080 and 540, which is 18:00 to
        // 09:00.
        assertEquals(AgentSchedule(ALWAYS, 1080, 540), loaded(null, null, null))
        // A save maps the server's answer the same way.
        vm.saveAgentSchedule(AgentSchedule(WINDOW, 1320, 360, "UTC"))
        // The backend's answer to the save is mapped into agentSchedule in the same way as a load.
        waitUntil { vm.agentSchedule.value == AgentSchedule(WINDOW, 1320, 360, "UTC") }
        assertEquals("WINDOW", settings.agentScheduleMode)
    }
}
