package com.drarevo.app.ui.chat

import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.toEntity
import com.drarevo.stubs.StandInBackend
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        val backend = StandInBackend()
        @BeforeClass @JvmStatic fun start() { backend.start() }
        @AfterClass @JvmStatic fun stop() { backend.stop() }
    }

    // The compose host activity, declared as a test manifest would (until the chat is reached through MainActivity).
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
    private fun open(conversationId: String, phone: String? = null): ChatViewModel {
        app.prefs.jwtToken = backend.issueTokens("owner@sunrise.test").accessToken
        runBlocking { app.database.chatDao().insertConversations(app.api.getConversations("Bearer ${app.prefs.jwtToken}").items.map { it.toEntity() }) }
        lateinit var vm: ChatViewModel
        rule.setContent { vm = viewModel(factory = ChatViewModel.provideFactory(app, conversationId, phone)); ChatScreen({}, vm) }
        rule.waitForIdle()
        return vm
    }

    @org.junit.Before fun log() { org.robolectric.shadows.ShadowLog.stream = System.out }

    // The main looper runs between checks, so coroutines resumed there (not only recompositions) go on.
    private fun waitUntil(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** A VPN network with [ip] (none when null) and, when [proxy], a listener on <ip>:1080. */
    private fun tunnel(ip: String? = "127.0.0.${(2..250).random()}", proxy: Boolean = true): ServerSocket? {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = ShadowNetwork.newInstance(4242)
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        if (ip != null) shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 32)) })
        return if (ip != null && proxy) ServerSocket(1080, 50, InetAddress.getByName(ip)) else null
    }

    @Test fun openChatByPhone_loadsHistoryAndMarksRead() {
        open("conv-1", phone = "77010000001")
        waitForText("Great, I want to order six for delivery")
        rule.onNodeWithText("Aigerim").assertExists()
        waitUntil { st.conversations["conv-1"]!!.unreadCount == 0 && st.messagesOf("conv-1").filter { it.direction == "IN" }.all { it.status == "READ" } }
    }

    @Test fun tunnelDown_textKeptForRetry_thenSentOnNextOpen() {
        open("conv-3")
        rule.onNodeWithText("Messaggio...").performTextInput("Are you open today?")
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
}
