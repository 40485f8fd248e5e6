package com.drarevo.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.getCatalogView
import com.drarevo.app.data.toEntity
import com.drarevo.stubs.Message
import com.drarevo.stubs.StandInBackend
import com.drarevo.stubs.iso
import com.drarevo.stubs.newId
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** The chat's jobs on ChatScreen, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    companion object {
        // Started before any DrarevoApp exists: the app reads the backend URL when it builds its clients.
        val backend = StandInBackend()
        @BeforeClass @JvmStatic fun start() { backend.start() }
        @AfterClass @JvmStatic fun stop() { backend.stop() }
    }

    // The compose host activity, declared as a test manifest would.
    @get:Rule(order = 0) val hostDeclared = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevoApp>()
    private val st get() = backend.state

    /** Signs in, stores the organisation's conversations as the inbox does, and opens the chat. */
    private fun open(conversationId: String, phone: String? = null) {
        app.prefs.jwtToken = backend.issueTokens("owner@sunrise.test").accessToken
        runBlocking { app.database.chatDao().insertConversations(app.api.getConversations("Bearer ${app.prefs.jwtToken}").items.map { it.toEntity() }) }
        rule.setContent { ChatScreen({}, viewModel(factory = ChatViewModel.provideFactory(app, conversationId, phone))) }
        waitUntil { backend.connectedSockets() > 0 }
    }

    /** A new chat with a contact on the shop phone. */
    private fun newChat(phone: String = "7701999${(1000..9999).random()}") =
        synchronized(backend.lock) { backend.ensureConversation(st.gateways.getValue("gw-1"), phone).id }

    /** A message already in the chat, [minutesAgo] old. */
    private fun seed(conv: String, direction: String, text: String?, minutesAgo: Long = 5, init: Message.() -> Unit = {}) =
        Message(newId("msg"), conv, direction, text, timestamp = iso(Instant.now().minusSeconds(minutesAgo * 60))).apply(init)
            .also { synchronized(backend.lock) { st.messages[it.id] = it } }

    private fun roomCatalog(messageId: String) =
        runBlocking { app.database.chatDao().getMessages("conv-4").first() }.find { it.id == messageId }?.getCatalogView()

    // The main looper runs between checks, so coroutines resumed there (not only recompositions) go on.
    private fun waitUntil(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun waitForText(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForDescription(text: String) = waitUntil { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun type(text: String) = rule.onNodeWithText("Messaggio...").performTextInput(text)
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    // The settings gear: the header's right-most button.
    private fun openSettings() {
        val buttons = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).fetchSemanticsNodes()
        val gear = buttons.filter { it.boundsInRoot.top == buttons.minOf { b -> b.boundsInRoot.top } }.maxBy { it.boundsInRoot.right }
        rule.onNode(SemanticsMatcher("gear") { it.id == gear.id }).performClick()
    }

    @Test fun openChatByPhone_loadsHistoryAndMarksRead() {
        open("conv-1", phone = "77010000001")
        waitForText("Great, I want to order six for delivery")
        rule.onNodeWithText("Aigerim").assertExists()
        waitUntil { st.conversations["conv-1"]!!.unreadCount == 0 && st.messagesOf("conv-1").filter { it.direction == "IN" }.all { it.status == "READ" } }
    }

    @Test fun sendText_appearsReachesBackend_andTicksFollowTheSocket() {
        val id = newChat()
        tunnel(app).use {
            open(id)
            type("See you at 9")
            rule.onNodeWithContentDescription("Invia").performClick()
            waitForText("See you at 9")
            waitUntil { st.messagesOf(id).any { it.text == "See you at 9" } }
            waitForDescription("SENT")
            val sent = st.messagesOf(id).single()
            backend.advanceStatus(sent.id, "DELIVERED")
            waitForDescription("DELIVERED")
            backend.advanceStatus(sent.id, "READ")
            waitForDescription("READ")
        }
    }

    @Test fun tunnelDown_textKeptForRetry_thenSentOnNextOpen() {
        open("conv-3")
        type("Are you open today?")
        rule.onNodeWithContentDescription("Invia").performClick()
        waitForText("⚠")
        assertEquals(0, st.messagesOf("conv-3").count { it.text == "Are you open today?" })
        val pending = runBlocking { app.database.chatDao().getPendingClientRetryMessages("conv-3") }
        assertEquals(listOf("Are you open today?"), pending.map { it.text })
        // The chat opens again: the kept text goes out once.
        ChatViewModel.provideFactory(app, "conv-3", null).create(ChatViewModel::class.java)
        waitUntil { st.messagesOf("conv-3").count { it.text == "Are you open today?" } == 1 }
        waitUntil { runBlocking { app.database.chatDao().getPendingClientRetryMessages("conv-3") }.isEmpty() }
    }

    @Test fun incomingMessage_itsTranslationAndTranscript_arriveLive() {
        val id = newChat()
        st.conversations[id]!!.isAutoTranslate = true
        open(id)
        val m = backend.deliverIncoming(id, "Can I pay by card?")
        waitForText("Can I pay by card?")
        waitForText("[en] Can I pay by card?")
        waitUntil { st.conversations[id]!!.unreadCount == 0 }
        backend.emit("org-1", "chat:message:translated", mapOf("messageId" to m.id, "textTranslated" to "Kann ich mit Karte zahlen?"))
        waitForText("Kann ich mit Karte zahlen?")
        backend.emit("org-1", "chat:message:stt_updated", mapOf("messageId" to m.id, "sttText" to "pay by card"))
        waitForText("🎤 pay by card")
    }

    @Test fun voiceNote_recordedAndSent() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric's audio input, paced like a microphone (16 kHz, 16-bit mono).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                return minOf(sizeInBytes, 320)
            }
        })
        val id = newChat()
        open(id)
        rule.onNodeWithContentDescription("Registra vocale").performClick()
        waitForDescription("Invia vocale")
        Thread.sleep(300)
        rule.onNodeWithContentDescription("Invia vocale").performClick()
        waitUntil { st.messagesOf(id).any { it.mediaType == "VOICE" && it.mediaSize!! > 44 } }
        waitForText("Voice message (0:01)")
    }

    @Test fun imageAttachedAndSent() {
        val id = newChat()
        open(id)
        val uri = Uri.fromFile(File(app.cacheDir, "cake.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        rule.onNodeWithContentDescription("Allega").performClick()
        rule.onNodeWithText("Photo").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { st.messagesOf(id).any { it.mediaType == "IMAGE" && it.fileName == "cake.jpg" && it.mediaSize == 3 } }
        waitForDescription("Photo")
    }

    @Test fun deleteMessage_afterConfirm() {
        val id = newChat()
        val m = seed(id, "OUT", "Sorry, wrong chat")
        open(id)
        waitForText("Sorry, wrong chat")
        rule.onNodeWithText("Sorry, wrong chat").performTouchInput { longClick() }
        inDialog("Delete").performClick()
        waitUntil { st.messages[m.id] == null }
        gone("Sorry, wrong chat")
    }

    @Test fun reaction_reachesBackend_andTheContactsReactionShows() {
        val id = newChat()
        val m = seed(id, "IN", "Nice cake!")
        open(id)
        waitForText("Nice cake!")
        rule.onNodeWithContentDescription("React").performClick()
        rule.onNodeWithText("❤️").performClick()
        waitUntil { st.messages[m.id]!!.reactions?.keys == setOf("❤️") }
        backend.emit("org-1", "chat:message:reaction", mapOf("messageId" to m.id, "reactions" to mapOf("❤️" to listOf("owner@sunrise.test"), "👍" to listOf("77019990000"))))
        waitForText("Reacted 👍")
    }

    @Test fun translateOne_transcribeVoice_translateHistory() {
        val id = newChat()
        st.conversations[id]!!.isAutoTranslate = true
        seed(id, "IN", "Thanks!", minutesAgo = 30)
        seed(id, "IN", "Where is my order?", minutesAgo = 20)
        seed(id, "IN", null, minutesAgo = 10) { mediaType = "VOICE"; mediaUrl = backend.putMedia("I am at the door".toByteArray(), "audio/wav", "org-1", "wav") }
        open(id)
        waitForText("Where is my order?")
        rule.onAllNodesWithText("Translate")[1].performClick()
        waitForText("[en] Where is my order?")
        rule.onNodeWithText("Transcribe and translate").performClick()
        waitForText("🎤 I am at the door")
        openSettings()
        rule.onNodeWithText("Translate history").performScrollTo().performClick()
        waitForText("[en] Thanks!")
    }

    @Test fun aiModeTranslationAndKeywords_reachBackendAndShow() {
        val id = newChat()
        open(id)
        waitForText("AI: auto, on")
        rule.onNodeWithText("AI: auto, on").performClick()
        waitForText("AI: paused")
        waitUntil { st.conversations[id]!!.aiMode == "OFF" }

        rule.onNodeWithText("Translation off").performClick()
        rule.onNodeWithText("Search language").performTextInput("German")
        rule.onNodeWithText("German — Deutsch").performClick()
        waitUntil { st.conversations[id]!!.let { it.language == "de" && it.isAutoTranslate } }
        waitForText("Translation: DE")

        openSettings()
        rule.onAllNodes(isToggleable())[0].performClick()
        waitUntil { !st.conversations[id]!!.isAutoTranslate }
        rule.onNodeWithText("Keywords, separated by commas").performScrollTo().performTextInput("cake, bread")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        waitUntil { st.conversations[id]!!.let { it.keywords == listOf("cake", "bread") && it.monitoringEnabled } }
        waitUntil { runBlocking { app.database.chatDao().getConversationById(id) }!!.keywords == "cake,bread" }
    }

    @Test fun scheduledMessage_listedThenCancelled() {
        val id = newChat()
        open(id)
        type("Happy birthday!")
        rule.onNodeWithContentDescription("Programma").performClick()
        rule.onNodeWithText("Next").performClick()
        inDialog("Schedule").performClick()
        waitUntil { st.scheduled.values.any { it.conversationId == id && it.text == "Happy birthday!" && it.status == "PENDING" } }
        waitForText("Happy birthday!")
        assertEquals("Message scheduled ✓", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Cancel").performClick()
        inDialog("Cancel message").performClick()
        waitUntil { st.scheduled.values.single { it.conversationId == id }.status == "CANCELLED" }
        gone("Happy birthday!")
    }

    @Test fun ghostMode_readMarkWaitsForMarkRead() {
        val id = newChat()
        seed(id, "IN", "Psst", minutesAgo = 1) { status = "DELIVERED" }
        st.conversations[id]!!.unreadCount = 1
        st.orgSettings.getValue("org-1").ghostMode = true
        app.prefs.ghostModeEnabled = true
        try {
            open(id)
            waitForText("Psst")
            waitForText("Mark as read")
            assertEquals(1, st.conversations[id]!!.unreadCount)
            assertEquals("DELIVERED", st.messagesOf(id).single().status)
            rule.onNodeWithText("Mark as read").performClick()
            waitUntil { st.conversations[id]!!.unreadCount == 0 && st.messagesOf(id).single().status == "READ" }
            gone("Mark as read")
        } finally {
            st.orgSettings.getValue("org-1").ghostMode = false
        }
    }

    @Test fun catalogDraft_approveResendWithConfirmAndReject() {
        // The delivery phone's WhatsApp is not paired, so a sent draft's delivery stays unknown.
        val first = backend.createCatalogDraft("conv-4", "Cake: 25 EUR")
        open("conv-4")
        waitForText("Cake: 25 EUR")
        rule.onNodeWithText("Approve").performClick()
        waitUntil { first.catalog!!.deliveryState == "UNKNOWN" }
        // The card holds the server's latest effect before it is resent.
        waitUntil { roomCatalog(first.id)?.latestEffectId == first.catalog!!.latestEffectId }
        waitForText("Resend")
        rule.onNodeWithText("Resend").performClick()
        rule.onNodeWithText("Delivery unknown").assertExists()
        inDialog("Resend").performClick()
        waitUntil { first.catalog!!.actionRevision == 3 }

        val second = backend.createCatalogDraft("conv-4", "Bread: 3 EUR")
        waitForText("Bread: 3 EUR")
        rule.onNodeWithText("Reject").performClick()
        waitUntil { second.catalog!!.deliveryState == "REJECTED" }
    }

    @Test fun contactInfo_copiesPhone_andOpensContactInsert() {
        open("conv-2")
        waitForText("Marco Rossi")
        rule.onNodeWithText("Marco Rossi").performClick()
        rule.onNodeWithText("Copy phone number").performClick()
        assertEquals("77010000002", rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Phone number copied", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Marco Rossi").performClick()
        rule.onNodeWithText("Add to contacts").performClick()
        val insert = shadowOf(rule.activity).nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.action)
        assertEquals("77010000002", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test fun fullscreenImage_opensAndCloses() {
        val id = newChat()
        seed(id, "IN", null) { mediaType = "IMAGE"; mediaUrl = backend.putMedia(byteArrayOf(1, 2, 3), "image/png", "org-1", "png") }
        open(id)
        waitForDescription("Photo")
        rule.onNodeWithContentDescription("Photo").performClick()
        rule.onNode(isDialog()).assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
    }
}
