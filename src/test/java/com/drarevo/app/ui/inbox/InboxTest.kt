/*
 * Drives MainActivity's inbox under Robolectric against an in-process backend that is started once
 * for the class, and checks both what the screen shows and what the backend's state records after
 * each action. signIn resets the org toggles and deal-1's stage and stores fresh tokens in prefs,
 * so launch opens a signed-in inbox. launch then waits for the list to load. Every wait goes
 * through waitFor, which drains the main looper before checking its condition. The tests under
 * Rules call buildDisplayList and InboxViewModel directly to check ad placement, deal attachment
 * and gateway choice.
 */
package com.drarevo.app.ui.inbox

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.drarevo.app.DrarevoApp
import com.drarevo.app.MainActivity
import com.drarevo.app.data.api.DealStageInfo
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.util.DateUtils
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.Message
import com.drarevo.stubs.StandInBackend
import com.drarevo.stubs.newId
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/** The inbox's jobs against the stand-in backend, then the rules its list rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class InboxTest {
    /**
     * An empty rule starts no activity of its own; launch builds MainActivity, and the rule only
     * finds that activity's Compose content and waits on it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        // Shared by every test in the class, so changes to its state carry over from one test to
        // the next unless signIn resets them or a test restores them.
        lateinit var backend: StandInBackend
        // Robolectric's window manager gives a wrap-content window (a dialog) the whole screen as its frame unless told
        // to use the size the window asked for; then every layout pass measures a dialog at two widths. The new-chat
        // phone field re-lays out its text at each and asks for one more relayout; as Robolectric never draws, Compose's
        // test idling answers with another layout pass, and the dialog never gets idle.
        @BeforeClass @JvmStatic fun start() {
            System.setProperty("robolectric.windowManager.useRequestedSize", "true")
            backend = HostStandIns.start()
        }
        // Runs once, after the last test of the class.
        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    /**
     * A getter rather than a stored value, because Robolectric builds a fresh Application for each
     * test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()
    /**
     * The live settings object the backend answers from, so reads see the app's writes and writes
     * change what the app is sent; getValue throws if the seed has no org-1.
     */
    private val org get() = backend.state.orgSettings.getValue("org-1")

    @Before fun signIn() {
        HostStandIns.forgetEarlierApplication()
        ShadowLog.stream = System.out
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // togglesChangeTheOrgSettings flips all three, and the labels it clicks ("AI agents
        // active", "Transcription on") only appear in this starting state.
        org.apply { agentsPaused = false; sttEnabled = true; ghostMode = false }
        // dealStageIsShownAndChangedAtTheBackend moves it to "lost"; without this reset the "In
        // progress" badge would be missing in later runs.
        backend.state.deals.getValue("deal-1").stage = "in_progress"
        // Tokens go into prefs before any activity is built, so the app starts already signed in
        // as the owner.
        val t = backend.issueTokens("owner@sunrise.test")
        app.prefs.saveAuthTokens(t.accessToken, t.refreshToken)
    }

    /**
     * setup() runs create, start and resume; waiting for the Aigerim row means every test begins
     * with the first list load finished.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        waitFor("list") { shows("Aigerim") }
    }

    // Network replies resume on the main looper, which waitUntil alone does not run.
    private fun waitFor(what: String, cond: () -> Boolean) = compose.waitUntil(what, 10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * All texts are ANDed into one matcher, so they must sit on a single node of the merged tree,
     * such as one row; shows("Dana", "2") is false when "Dana" and "2" appear only on different
     * rows.
     */
    private fun shows(vararg texts: String) = compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    /**
     * A clickable row merges its children's semantics, so assert(hasText(...)) on a row checks the
     * texts anywhere inside it.
     */
    private fun row(name: String) = hasText(name) and hasClickAction()
    /**
     * For controls inside a row that keep their own node, such as the More button or the voice
     * play toggle.
     */
    private fun inRow(name: String, m: SemanticsMatcher) = compose.onNode(m and hasAnyAncestor(row(name)))
    /** The chat replaced the inbox (its tabs are gone); Back brings the inbox back. */
    private fun assertChatOpenedAndBackReturns(activity: MainActivity) {
        // The "Groups" tab text disappears only when the chat screen has replaced the inbox.
        waitFor("chat opened") { !shows("Groups") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("inbox back") { shows("Groups") }
    }
    /**
     * Lets deliverIncoming be called only after the app holds at least one socket for org-1, so
     * the pushed event has somewhere to go.
     */
    private fun socketUp() = waitFor("socket") { backend.connectedSockets("org-1") > 0 }

    @Test fun listShowsTheConversationsFromTheBackend() {
        launch()
        // lastMessage orders by timestamp and then seq, so this is the message the row should
        // preview; !! fails if conv-1 has no messages.
        val last = backend.state.lastMessage("conv-1")!!
        // Formatted with the app's own DateUtils, so the expected text follows whatever format the
        // row uses.
        val time = DateUtils.formatChatTimestamp(DateUtils.parseIso8601(last.timestamp)!!)
        compose.onNode(row("Aigerim")).assert(hasText("Great, I want to order six for delivery")).assert(hasText(time)).assert(hasText("1"))
        compose.onNode(row("Dana")).assert(hasText("Is the shop open on Sunday?")).assert(hasText("2"))
        compose.onNode(row("Bakery team")).assert(hasText("Flour delivery arrives at 7"))
    }

    @Test fun incomingMessageUpdatesTheRowLive() {
        launch(); socketUp()
        // Read before delivering, so the expected badge comes from the seed rather than a fixed
        // number: an unread count of 2 must become "3".
        val unread = backend.state.conversations.getValue("conv-2").unreadCount
        backend.deliverIncoming("conv-2", "Is the cake ready?")
        waitFor("live row") { shows("Marco Rossi", "Is the cake ready?", "${unread + 1}") }
    }

    @Test fun tappingARowOpensItsChatAndBackReturns() {
        val activity = launch()
        compose.onNode(row("Aigerim")).performClick()
        waitFor("chat history") { shows("Hello, do you have croissants today?") }
        assertChatOpenedAndBackReturns(activity)
    }

    @Test fun groupsTabListsGroupsAndOpeningOneWithoutConversationCreatesIt() {
        val activity = launch()
        compose.onNodeWithText("Groups").performClick()
        waitFor("groups") { shows("Suppliers", "3 members") }
        compose.onNode(row("Bakery team") and hasText("5 members")).assertExists()
        compose.onNode(row("Suppliers")).performClick()
        // A lambda re-evaluated on each poll, because the conversation for the Suppliers group
        // only exists after the app's request triggered by the click is answered.
        val created = { backend.state.conversations.values.firstOrNull { it.groupJid == "120363000000000002@g.us" } }
        waitFor("group conversation") { created() != null }
        assertChatOpenedAndBackReturns(activity)
    }

    @Test fun newChatByPhoneOpensTheEnsuredConversation() {
        val activity = launch()
        compose.onNodeWithContentDescription("New chat").performClick()
        // Targets the one editable field inside the dialog; the formatted number must reach the
        // backend as its digits, 77015551234.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("+7 (701) 555-12-34")
        compose.onNodeWithText("Open chat").performClick()
        val created = { backend.state.conversations.values.firstOrNull { backend.state.contactOf(it)?.phone == "77015551234" } }
        waitFor("ensured") { created() != null }
        // gw-1 is expected because signIn leaves it as the online primary gateway.
        assertEquals("gw-1", created()!!.gatewayId)
        assertChatOpenedAndBackReturns(activity)
    }

    @Test fun togglesChangeTheOrgSettings() {
        launch()
        compose.onNodeWithText("AI agents active").performClick()
        // Each wait needs both the backend setting and the new label, so it proves the request
        // landed and the UI re-read the state.
        waitFor("AI paused") { org.agentsPaused && shows("AI agents paused") }
        compose.onNodeWithText("Transcription on").performClick()
        waitFor("STT off") { !org.sttEnabled && shows("Transcription off") }
        compose.onNodeWithText("Ghost mode on").performClick()
        // Ghost mode is also mirrored into the app's prefs, which is checked here instead of a
        // label.
        waitFor("ghost on") { org.ghostMode && app.prefs.ghostModeEnabled }
    }

    @Test fun markAsReadInGhostModeClearsTheUnreadCount() {
        // Set before launch, so the first list load already carries ghost mode and two unread
        // messages for Dana.
        org.ghostMode = true
        backend.state.conversations.getValue("conv-3").unreadCount = 2
        launch()
        inRow("Dana", hasContentDescription("More")).performClick()
        compose.onNodeWithText("Mark as read").performClick()
        // Passes only when the backend count is zero and no node shows both "Dana" and "2"
        // together.
        waitFor("read") { backend.state.conversations.getValue("conv-3").unreadCount == 0 && !shows("Dana", "2") }
    }

    @Test fun dealStageIsShownAndChangedAtTheBackend() {
        launch()
        waitFor("deal badge") { shows("In progress") }
        compose.onNodeWithText("In progress").performClick()
        compose.onNodeWithText("Lost").performClick()
        // The menu shows "Lost" and the backend stores the value "lost"; the wait needs both the
        // stored stage and the new badge.
        waitFor("stage at backend") { backend.state.deals.getValue("deal-1").stage == "lost" && shows("Lost") }
    }

    @Test fun voiceLastMessagePlaysAndImageLastMessageOpensItsPreview() {
        val audio = "fake ogg".toByteArray()
        // Both media uploads and both messages are added under the backend's lock, so the compound
        // change is applied as one step; new messages get the current time and become the rows'
        // last messages.
        synchronized(backend.lock) {
            val voice = backend.putMedia(audio, "audio/ogg", "org-1", "ogg")
            val image = backend.putMedia(ByteArray(8), "image/png", "org-1", "png")
            backend.addMessage(backend.state.conversations.getValue("conv-3"), Message(newId("msg"), "conv-3", "IN", null, mediaType = "VOICE", mediaUrl = voice, mediaDuration = 3))
            backend.addMessage(backend.state.conversations.getValue("conv-4"), Message(newId("msg"), "conv-4", "IN", null, mediaType = "IMAGE", mediaUrl = image))
        }
        // Robolectric's MediaPlayer needs media info for a data source; this gives every source a
        // 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        launch()
        val play = inRow("Dana", hasContentDescription("Voice message"))
        play.assertIsOff().performClick()
        // assertIsOn throws until the toggle reports on, and runCatching turns that into a
        // condition that can be polled.
        waitFor("playing") { runCatching { play.assertIsOn() }.isSuccess }
        // The stand-in serves media only with the Bearer header.
        assertEquals("fake ogg", app.cacheDir.listFiles()!!.single { it.name.startsWith("voice_preview_") }.readText())
        play.performClick()
        // Stopping is checked at once, with no wait.
        play.assertIsOff()

        compose.onNodeWithContentDescription("Photo").performClick()
        // After the tap, the row's thumbnail and the opened preview both carry the "Photo"
        // description.
        compose.onAllNodesWithContentDescription("Photo").assertCountEquals(2)
    }

    @Test fun phoneBookIsSyncedAtInboxStartWhenContactsMayBeRead() {
        // Granted before launch, because the sync runs when the inbox starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        HostStandIns.phoneBook("Zhanna" to "+7 701 000-00-04")
        launch()
        // The backend keys the phone book by digits, so "+7 701 000-00-04" is stored under
        // 77010000004; the row must then show the synced name.
        waitFor("synced name shown") { backend.state.phoneBook["org-1"]?.get("77010000004") == "Zhanna" && shows("Zhanna") }
    }

    // ── Rules ─────────────────────────────────────────────────────────────

    @Test fun displayListPutsAnAdAfterEveryNChatsAndAttachesDealsByPhone() {
        // Only the id c$i and the phone p$i vary; the deal map is keyed by that phone, so "p2"
        // attaches to the second chat.
        fun conv(i: Int) = ConversationEntity("c$i", "gw", "gw", null, "p$i", null, null, null, null, "OPEN", null, null, 0, "WHATSAPP")
        val convs = (1..5).map(::conv)
        val deal = DealStageInfo("d", "new")
        val plain = buildDisplayList(convs, app.prefs, mapOf("p2" to deal))
        // Ads are off here, so every item is a ChatEntry; an ad in the list would make the cast
        // fail.
        assertEquals(listOf(null, deal, null, null, null), plain.map { (it as ChatListItem.ChatEntry).dealInfo })
        app.prefs.showNativeChatAds = true
        app.prefs.minChatsBeforeAd = 2
        // With two chats before each ad, five chats lay out as c1, c2, ad, c3, c4, ad, c5, which
        // puts ads at indexes 2 and 5.
        assertEquals(listOf(2, 5), buildDisplayList(convs, app.prefs).withIndex().filter { it.value is ChatListItem.AdPlaceholder }.map { it.index })
        app.prefs.minChatsBeforeAd = 0
        // With the minimum at 0, seven chats give eight items, so exactly one ad is inserted.
        assertEquals(8, buildDisplayList((1..7).map(::conv), app.prefs).size)
    }

    @Test fun newChatPrefersAnOnlinePrimaryThenAnyOnlineGatewayAndRejectsShortNumbers() {
        val gws = backend.state.gateways
        launch()
        // A separate view model on the same application, so its calls hit the backend directly and
        // do not go through the screen's own view model.
        val vm = InboxViewModel(app)
        fun start(phone: String): String? {
            var id: String? = null
            vm.startDirectChat(phone) { id = it }
            // Ends on either the callback's id or the view model's error, so a rejected number
            // returns null instead of timing out.
            waitFor("ensure $phone") { id != null || vm.error.value != null }
            return id
        }
        try {
            // gw-1 goes offline and gw-2 comes online, so the online gateway wins over the offline
            // primary; each call uses a new number, so the backend creates a fresh conversation.
            gws.getValue("gw-1").status = "OFFLINE"; gws.getValue("gw-2").status = "ONLINE"
            assertEquals("gw-2", backend.state.conversations.getValue(start("77019990001")!!).gatewayId)
            gws.getValue("gw-2").status = "OFFLINE"
            // With both gateways offline, the primary gw-1 is the fallback.
            assertEquals("gw-1", backend.state.conversations.getValue(start("77019990002")!!).gatewayId)
            // "12-34" has only four digits, so it is rejected and only the error is set.
            assertEquals(null, start("12-34"))
        } finally {
            // Restores gw-1, which signIn does not reset and the other tests expect to be online.
            gws.getValue("gw-1").status = "ONLINE"
        }
    }

    @Test fun updateForAConversationNotHeldLocallyReloadsTheList() {
        launch(); socketUp()
        // Addressed by a phone number the app holds no conversation for, so the list must reload
        // and show a new row titled with that number.
        backend.deliverIncoming("77017770000", "Hello from a new client")
        waitFor("new row") { shows("77017770000", "Hello from a new client") }
    }
}
