/*
 * Exercises the chat screen end to end. MainActivity is started as from the launcher and driven
 * through Compose semantics (text, content descriptions, roles), while a StandInBackend shared by
 * the class serves the API, media and socket events. Assertions read the screen, the backend's
 * state and, where stored values matter, Room. Each test signs in with fresh tokens and clears the
 * log, and open() uses one activity per test: it scrolls the inbox to a row, taps it and waits for
 * the ChatViewModel log line saying the socket connected, so socket events emitted after that are
 * not lost. waitUntil idles the main looper on every poll, and services started during a test are
 * stopped after it.
 */
package com.drarevo.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.stubs.HostStandIns
import com.drarevo.stubs.FakeAndroidKeyStore
import com.drarevo.app.MainActivity
import com.drarevo.app.data.getCatalogView
import com.drarevo.app.data.toEntity
import com.drarevo.app.domain.WireGuardManager
import com.drarevo.app.service.VpnStatusMonitor
import com.drarevo.stubs.Message
import com.drarevo.stubs.StandInBackend
import com.drarevo.stubs.StartedServices
import com.drarevo.stubs.iso
import com.drarevo.stubs.newId
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The chat's jobs in MainActivity (opened from a conversation's notification, or from the inbox), against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    companion object {
        // Started before any DrarevoApp exists: the app reads the backend URL when it builds its clients.
        val backend = StandInBackend()
        /**
         * The fake key store is installed once, before the backend starts and before any test
         * builds app objects.
         */
        @BeforeClass @JvmStatic fun start() { FakeAndroidKeyStore.install(); backend.start() }
        @AfterClass @JvmStatic fun stop() { backend.stop() }
    }

    /**
     * An empty rule, because Robolectric builds the activity in open() instead of the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, because Robolectric makes a new application for each test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()
    private val st get() = backend.state
    /**
     * JUnit makes a new test instance per test, so this starts null each time and the first open()
     * builds the activity.
     */
    private var shown: ActivityController<MainActivity>? = null
    /**
     * Throws a NullPointerException if used before open().
     */
    private val activity get() = shown!!.get()

    @Before fun signIn() {
        HostStandIns.forgetEarlierApplication()
        // Cleared so the log checks below see only lines written during this test.
        ShadowLog.clear()
        backend.issueTokens("owner@sunrise.test").let { app.prefs.saveAuthTokens(it.accessToken, it.refreshToken) }
        // Set before the activity starts, since open() expects to find the inbox list.
        app.prefs.onboardingCompleted = true
    }
    @After fun stopServices() = StartedServices.stopAll()

    /** Taps the chat's row in the inbox (MainActivity started as the launcher does, on first use); returns once the chat listens to the socket. */
    private fun open(label: String, conversationId: String) {
        // setup() takes the activity through create, start and resume. Later calls reuse it after
        // back() has returned to the inbox.
        if (shown == null) shown = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        // Cleared again so the socket line awaited below belongs to this opening and not to the
        // previous chat's.
        ShadowLog.clear()
        // Retried until it works: runCatching turns "list not composed yet" and "row not loaded
        // yet" into another poll. The first scrollable node is taken to be the inbox list.
        waitUntil { runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label)) }.isSuccess }
        rule.onNodeWithText(label).performClick()
        // Depends on the exact wording of ChatViewModel's log line, so changing that message
        // breaks every test here.
        waitUntil { ShadowLog.getLogsForTag("ChatViewModel").any { it.msg == "Socket CONNECTED for conv $conversationId" } }
    }

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /** The tunnel comes up as on a phone: the gateway's config, VpnTunnelService, the GoBackend stand-in, the local proxy. */
    private fun tunnelUp() {
        // Uses the stored JWT to fetch gw-1's config, then brings the tunnel up through the app's
        // own WireGuardManager.
        WireGuardManager(app).connect(runBlocking { app.api.getWgConfig("Bearer ${app.prefs.jwtToken}", "gw-1") })
        waitUntil {
            StartedServices.deliver()
            // Up means VpnStatusMonitor reports an address and the local proxy accepts on port
            // 1080 within 200 ms.
            VpnStatusMonitor.getVpnIp(app) != null && runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 1080), 200) } }.isSuccess
        }
    }

    /** A new chat with an unnamed contact on the shop phone: its id, and its phone, which the inbox row shows. */
    private fun newChat(phone: String = "7701999${(1000..9999).random()}") =
        synchronized(backend.lock) { backend.ensureConversation(st.gateways.getValue("gw-1"), phone).id } to phone

    /** A message already in the chat, [minutesAgo] old. */
    private fun seed(conv: String, direction: String, text: String?, minutesAgo: Long = 5, init: Message.() -> Unit = {}) =
        Message(newId("msg"), conv, direction, text, timestamp = iso(Instant.now().minusSeconds(minutesAgo * 60))).apply(init)
            .also { synchronized(backend.lock) { st.messages[it.id] = it } }

    /**
     * Reads the stored rows and decodes the catalog view of one message. The result is null if the
     * row or its catalog part is missing.
     */
    private fun roomCatalog(conversationId: String, messageId: String) =
        runBlocking { app.database.chatDao().getMessages(conversationId).first() }.find { it.id == messageId }?.getCatalogView()

    // The main looper runs between checks, so coroutines resumed there (not only recompositions) go on.
    private fun waitUntil(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun waitForText(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForDescription(text: String) = waitUntil { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits until no node shows the text, so it also passes if the text never appeared.
     */
    private fun gone(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * The message field is found by its placeholder text.
     */
    private fun type(text: String) = rule.onNodeWithText("Messaggio...").performTextInput(text)
    /**
     * Limited to clickable nodes inside a dialog, so a confirm button is told apart from a button
     * with the same text behind it, such as Resend.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    // The settings gear: the header's right-most button.
    private fun openSettings() {
        // Finds the buttons whose top edge is highest on screen and takes the one furthest right.
        // A change to the header layout can make this pick another button.
        val buttons = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).fetchSemanticsNodes()
        val gear = buttons.filter { it.boundsInRoot.top == buttons.minOf { b -> b.boundsInRoot.top } }.maxBy { it.boundsInRoot.right }
        // Matched by semantics node id, since the gear has no text to match on.
        rule.onNode(SemanticsMatcher("gear") { it.id == gear.id }).performClick()
    }

    @Test fun openChat_historyByPhoneOrById_andMarkedRead() {
        // A contact's row carries the phone: the history comes by phone.
        open("Aigerim", "conv-1")
        waitForText("Great, I want to order six for delivery")
        // Done when the backend counts no unread messages and every incoming message is READ.
        waitUntil { st.conversations["conv-1"]!!.unreadCount == 0 && st.messagesOf("conv-1").filter { it.direction == "IN" }.all { it.status == "READ" } }
        // A group's has none: by conversation id.
        back()
        // Switches the inbox to its groups list before opening the group chat.
        rule.onNodeWithText("Groups").performClick()
        open("Bakery team", "conv-g1")
        waitForText("Flour delivery arrives at 7")
        waitUntil { st.conversations["conv-g1"]!!.unreadCount == 0 }
    }

    @Test fun sendText_appearsReachesBackend_andTicksFollowTheSocket() {
        val (id, phone) = newChat()
        // The tunnel comes up first; without it the text would be kept for retry, as the next test
        // shows.
        tunnelUp()
        open(phone, id)
        type("See you at 9")
        rule.onNodeWithContentDescription("Invia").performClick()
        waitForText("See you at 9")
        waitUntil { st.messagesOf(id).any { it.text == "See you at 9" } }
        // Delivery ticks are matched by content description: SENT after the post, then each socket
        // status change.
        waitForDescription("SENT")
        // single() holds because a new chat starts empty.
        val sent = st.messagesOf(id).single()
        backend.advanceStatus(sent.id, "DELIVERED")
        waitForDescription("DELIVERED")
        backend.advanceStatus(sent.id, "READ")
        waitForDescription("READ")
    }

    @Test fun tunnelDown_textKeptForRetry_thenSentOnNextOpen() {
        // No tunnel is brought up in this test.
        open("Dana", "conv-3")
        type("Are you open today?")
        rule.onNodeWithContentDescription("Invia").performClick()
        // The warning mark shows the text failed, and it is kept in Room for a client retry.
        waitForText("⚠")
        assertEquals(0, st.messagesOf("conv-3").count { it.text == "Are you open today?" })
        val pending = runBlocking { app.database.chatDao().getPendingClientRetryMessages("conv-3") }
        assertEquals(listOf("Are you open today?"), pending.map { it.text })
        // The chat opens again with the tunnel up: the kept text goes out once.
        tunnelUp()
        back()
        open("Dana", "conv-3")
        // A count of exactly one shows the kept text was sent once on reopening, not twice.
        waitUntil { st.messagesOf("conv-3").count { it.text == "Are you open today?" } == 1 }
        waitUntil { runBlocking { app.database.chatDao().getPendingClientRetryMessages("conv-3") }.isEmpty() }
    }

    @Test fun incomingMessage_itsTranslationAndTranscript_arriveLive() {
        val (id, phone) = newChat()
        // Auto-translate is set on the backend before opening, so the incoming text arrives
        // already translated and shows with the "[en]" prefix.
        st.conversations[id]!!.isAutoTranslate = true
        open(phone, id)
        val m = backend.deliverIncoming(id, "Can I pay by card?")
        waitForText("Can I pay by card?")
        waitForText("[en] Can I pay by card?")
        waitUntil { st.conversations[id]!!.unreadCount == 0 }
        // Socket events for an existing message replace its translation and then its transcript in
        // place.
        backend.emit("org-1", "chat:message:translated", mapOf("messageId" to m.id, "textTranslated" to "Kann ich mit Karte zahlen?"))
        waitForText("Kann ich mit Karte zahlen?")
        backend.emit("org-1", "chat:message:stt_updated", mapOf("messageId" to m.id, "sttText" to "pay by card"))
        waitForText("🎤 pay by card")
    }

    @Test fun voiceNote_recordedAndSent() {
        // The permission is granted through the shadow application, so no permission dialog
        // appears.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric's audio input: one second of 16 kHz 16-bit mono in short reads, then silence.
        var left = 32_000
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                // At most 320 bytes per read, 5 ms apart. 32_000 bytes is 16_000 two-byte samples,
                // one second at 16 kHz, taking 100 reads. After that each read returns 0.
                return minOf(sizeInBytes, 320, left).also { left -= it }
            }
        })
        val (id, phone) = newChat()
        open(phone, id)
        rule.onNodeWithContentDescription("Registra vocale").performClick()
        waitForDescription("Invia vocale")
        // Waits until the source is drained, so the full second is recorded before sending.
        waitUntil { left == 0 }
        rule.onNodeWithContentDescription("Invia vocale").performClick()
        waitUntil { st.messagesOf(id).any { it.mediaType == "VOICE" && it.mediaSize!! > 44 } }
        waitForText("Voice message (0:01)")
    }

    @Test fun imageAttachedAndSent() {
        val (id, phone) = newChat()
        open(phone, id)
        // A three-byte file in the cache dir; the backend must see that same size and file name.
        val uri = Uri.fromFile(File(app.cacheDir, "cake.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        rule.onNodeWithContentDescription("Allega").performClick()
        rule.onNodeWithText("Photo").performClick()
        // The attachment menu's Photo entry must start an ACTION_GET_CONTENT picker. Its result is
        // handed back through the shadow activity as if the user picked the file.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { st.messagesOf(id).any { it.mediaType == "IMAGE" && it.fileName == "cake.jpg" && it.mediaSize == 3 } }
        waitForDescription("Photo")
    }

    @Test fun deleteMessage_afterConfirm() {
        val (id, phone) = newChat()
        val m = seed(id, "OUT", "Sorry, wrong chat")
        open(phone, id)
        waitForText("Sorry, wrong chat")
        // A long press opens the message's action dialog.
        rule.onNodeWithText("Sorry, wrong chat").performTouchInput { longClick() }
        inDialog("Delete").performClick()
        // The backend record is removed before the bubble is expected to go.
        waitUntil { st.messages[m.id] == null }
        gone("Sorry, wrong chat")
    }

    @Test fun reaction_reachesBackend_theContactsShows_andOwnIsTakenBack() {
        val (id, phone) = newChat()
        val m = seed(id, "IN", "Nice cake!")
        open(phone, id)
        waitForText("Nice cake!")
        rule.onNodeWithContentDescription("React").performClick()
        rule.onNodeWithText("❤️").performClick()
        // The stand-in records and echoes this side's reaction under "me", as the app marks its own.
        waitUntil { st.messages[m.id]!!.reactions == mapOf("❤️" to listOf("me")) }
        // The event carries both reactions. The contact's one shows as "Reacted 👍" and the app's
        // own as "You reacted ❤️", which tapping takes back.
        backend.emit("org-1", "chat:message:reaction", mapOf("messageId" to m.id, "reactions" to mapOf("❤️" to listOf("me"), "👍" to listOf("77019990000"))))
        waitForText("Reacted 👍")
        rule.onNodeWithText("You reacted ❤️").performClick()
        waitUntil { st.messages[m.id]!!.reactions == null }
    }

    @Test fun translateOne_transcribeVoice_translateHistory() {
        val (id, phone) = newChat()
        st.conversations[id]!!.isAutoTranslate = true
        seed(id, "IN", "Thanks!", minutesAgo = 30)
        seed(id, "IN", "Where is my order?", minutesAgo = 20)
        seed(id, "IN", null, minutesAgo = 10) { mediaType = "VOICE"; mediaUrl = backend.putMedia("I am at the door".toByteArray(), "audio/wav", "org-1", "wav") }
        open(phone, id)
        waitForText("Where is my order?")
        // Only the two text messages show a Translate button, oldest first, so index 1 belongs to
        // "Where is my order?".
        rule.onAllNodesWithText("Translate")[1].performClick()
        waitForText("[en] Where is my order?")
        rule.onNodeWithText("Transcribe and translate").performClick()
        waitForText("🎤 I am at the door")
        openSettings()
        // History translation lives in the settings sheet and reaches the older "Thanks!" that was
        // not translated one by one.
        rule.onNodeWithText("Translate history").performScrollTo().performClick()
        waitForText("[en] Thanks!")
    }

    @Test fun aiModeTranslationAndKeywords_reachBackendAndShow() {
        val (id, phone) = newChat()
        open(phone, id)
        waitForText("AI: auto, on")
        // A change the backend refuses puts the chip and the stored row back.
        backend.failNext("/conversations/$id/ai-mode", 500)
        rule.onNodeWithText("AI: auto, on").performClick()
        // After the failure the chip and the stored aiMode are back to the auto, on state.
        waitForText("AI: auto, on")
        waitUntil { runBlocking { app.database.chatDao().getConversationById(id) }!!.aiMode == "DEFAULT" }
        // The retry succeeds, so the chip changes to paused and the backend records OFF.
        rule.onNodeWithText("AI: auto, on").performClick()
        waitForText("AI: paused")
        waitUntil { st.conversations[id]!!.aiMode == "OFF" }

        // Choosing a language from the search also turns auto-translate on.
        rule.onNodeWithText("Translation off").performClick()
        rule.onNodeWithText("Search language").performTextInput("German")
        rule.onNodeWithText("German — Deutsch").performClick()
        waitUntil { st.conversations[id]!!.let { it.language == "de" && it.isAutoTranslate } }
        waitForText("Translation: DE")

        openSettings()
        // The toggles are found by position in the settings sheet: the first is auto-translate and
        // the second is keyword monitoring.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitUntil { !st.conversations[id]!!.isAutoTranslate }
        rule.onNodeWithText("Keywords, separated by commas").performScrollTo().performTextInput("cake, bread")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // The backend stores the keywords as a list; Room stores them comma-joined without spaces.
        waitUntil { st.conversations[id]!!.let { it.keywords == listOf("cake", "bread") && it.monitoringEnabled } }
        waitUntil { runBlocking { app.database.chatDao().getConversationById(id) }!!.keywords == "cake,bread" }
    }

    @Test fun scheduledMessage_listedThenCancelled() {
        val (id, phone) = newChat()
        open(phone, id)
        type("Happy birthday!")
        // The schedule button opens a picker. Next accepts its preset time, and the dialog's
        // Schedule confirms.
        rule.onNodeWithContentDescription("Programma").performClick()
        rule.onNodeWithText("Next").performClick()
        inDialog("Schedule").performClick()
        waitUntil { st.scheduled.values.any { it.conversationId == id && it.text == "Happy birthday!" && it.status == "PENDING" } }
        waitForText("Happy birthday!")
        // The confirmation toast is checked only after the backend has the PENDING entry.
        assertEquals("Message scheduled ✓", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Cancel").performClick()
        inDialog("Cancel message").performClick()
        // Cancelling is confirmed in a dialog and leaves the entry as CANCELLED, not deleted.
        waitUntil { st.scheduled.values.single { it.conversationId == id }.status == "CANCELLED" }
        gone("Happy birthday!")
    }

    @Test fun ghostMode_readMarkWaitsForMarkRead() {
        val (id, phone) = newChat()
        seed(id, "IN", "Psst", minutesAgo = 1) { status = "DELIVERED" }
        st.conversations[id]!!.unreadCount = 1
        // Ghost mode is set both in the org settings on the backend and in the app's prefs.
        st.orgSettings.getValue("org-1").ghostMode = true
        app.prefs.ghostModeEnabled = true
        try {
            open(phone, id)
            waitForText("Psst")
            waitForText("Mark as read")
            // Opening the chat leaves the message unread, with status DELIVERED, until Mark as
            // read is tapped.
            assertEquals(1, st.conversations[id]!!.unreadCount)
            assertEquals("DELIVERED", st.messagesOf(id).single().status)
            rule.onNodeWithText("Mark as read").performClick()
            waitUntil { st.conversations[id]!!.unreadCount == 0 && st.messagesOf(id).single().status == "READ" }
            gone("Mark as read")
        } finally {
            // The org setting is reset because the backend is shared with the class's other tests.
            st.orgSettings.getValue("org-1").ghostMode = false
        }
    }

    @Test fun catalogDraft_approveResendWithConfirmAndReject() {
        val (id, phone) = newChat()
        val first = backend.createCatalogDraft(id, "Cake: 25 EUR")
        // The shop phone's WhatsApp is offline, so a sent draft's delivery stays unknown.
        val gateway = st.gateways.getValue("gw-1")
        // Reset in finally, since the gateway is shared with the other tests.
        gateway.waStatus = "DISCONNECTED"
        try {
            open(phone, id)
            waitForText("Cake: 25 EUR")
            rule.onNodeWithText("Prepared by AI").assertExists()
            rule.onNodeWithText("Approve").performClick()
            // Approving with the gateway down leaves delivery UNKNOWN rather than SENT.
            waitUntil { first.catalog!!.deliveryState == "UNKNOWN" }
            // The card holds the server's latest effect before it is resent.
            waitUntil { roomCatalog(id, first.id)?.latestEffectId == first.catalog!!.latestEffectId }
            waitForText("Resend")
            rule.onNodeWithText("Resend").performClick()
            // The first Resend tap opens a confirmation that states the delivery is unknown. The
            // dialog's Resend sends it, raising the revision from 2 to 3.
            rule.onNodeWithText("Delivery unknown").assertExists()
            inDialog("Resend").performClick()
            waitUntil { first.catalog!!.actionRevision == 3 }

            val second = backend.createCatalogDraft(id, "Bread: 3 EUR")
            waitForText("Bread: 3 EUR")
            rule.onNodeWithText("Reject").performClick()
            // A second draft arrives live and is rejected straight from its card.
            waitUntil { second.catalog!!.deliveryState == "REJECTED" }
        } finally {
            gateway.waStatus = "CONNECTED"
        }
    }

    @Test fun contactInfo_copiesPhone_andOpensContactInsert() {
        open("Marco Rossi", "conv-2")
        waitForText("Marco Rossi")
        // Tapping the header's name opens the contact menu; it is tapped again before the second
        // action.
        rule.onNodeWithText("Marco Rossi").performClick()
        rule.onNodeWithText("Copy phone number").performClick()
        // The copied text must be the contact's phone, with a confirmation toast.
        assertEquals("77010000002", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Phone number copied", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Marco Rossi").performClick()
        rule.onNodeWithText("Add to contacts").performClick()
        // Add to contacts starts the system contact insert with the phone as an extra.
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.action)
        assertEquals("77010000002", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test fun fullscreenImage_opensAndCloses() {
        val (id, phone) = newChat()
        seed(id, "IN", null) { mediaType = "IMAGE"; mediaUrl = backend.putMedia(byteArrayOf(1, 2, 3), "image/png", "org-1", "png") }
        open(phone, id)
        waitForDescription("Photo")
        rule.onNodeWithContentDescription("Photo").performClick()
        // Tapping the photo opens it in a dialog, and Close dismisses that dialog.
        rule.onNode(isDialog()).assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
    }
}
