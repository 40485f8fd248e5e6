/*
 * Drives ChatViewModel instances, built through the view model's factory, against a StandInBackend
 * shared by the whole class, and checks results on both sides: the app's Room rows through the
 * chat DAO and the backend's recorded state. Each test signs in with a fresh token and works in a
 * conversation of its own on a new phone, so backend state left by earlier tests does not
 * interfere. Work the view model posts to the main looper only runs while await idles that looper,
 * so every expectation is polled through await rather than checked once.
 */
package com.drarevo.app.ui.chat

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.local.entity.MessageEntity
import com.drarevo.app.service.VpnTunnelService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.drarevo.stubs.StandInBackend
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the chat's jobs rest on, at the ChatViewModel, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * Started once per class; the companion makes the JUnit class hooks static.
     */
    companion object {
        val backend = StandInBackend()
        /** A new phone per newChat(): the backend keeps its conversations for the whole class (77018881234 is pendingMessages'). */
        private val nextPhone = AtomicInteger(2000)
        @BeforeClass @JvmStatic fun start() { backend.start() }
        @AfterClass @JvmStatic fun stop() { backend.stop() }
    }

    private val app = ApplicationProvider.getApplicationContext<DrarevoApp>()
    /**
     * Getters, so each use reads the current application's database and the backend's current
     * state.
     */
    private val dao get() = app.database.chatDao()
    private val st get() = backend.state
    /**
     * Set by signIn before each test; kept for direct calls that need it as an argument, such as
     * sendReaction and getWgConfig.
     */
    private lateinit var token: String

    /**
     * The access token is stored in prefs, where the app's own calls pick it up.
     */
    @Before fun signIn() { token = backend.issueTokens("owner@sunrise.test").accessToken.also { app.prefs.jwtToken = it } }

    /**
     * Counter-made phones end in 2000, 2001 and so on. Backend state is changed only under
     * backend.lock, as elsewhere in these tests.
     */
    private fun newChat(phone: String = "7701888${nextPhone.getAndIncrement()}") =
        synchronized(backend.lock) { backend.ensureConversation(st.gateways.getValue("gw-1"), phone).id }
    /**
     * Each call builds a new view model. Calling it twice for one id reopens the chat, and passing
     * a phone loads the history by phone.
     */
    private fun open(id: String, phone: String? = null) = ChatViewModel.provideFactory(app, id, phone).create(ChatViewModel::class.java)
    private fun rows(id: String) = runBlocking { dao.getMessages(id).first() }
    /**
     * Polls every 20 ms for up to 10 s, idling the main looper before each check; check throws
     * IllegalStateException with "timed out".
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Starts from three local rows: two waiting for a client retry and one still SENDING. The next
     * post to this chat's messages fails with 503, so the first retry (temp_1) fails and the
     * second (temp_2) goes out. The SENDING row is left alone.
     */
    @Test fun pendingMessages_retriedOnOpen_onceEach_failuresStayPending() {
        val phone = "77018881234"
        val id = newChat(phone)
        runBlocking {
            dao.insertMessages(listOf(
                MessageEntity("temp_1", id, "OUT", "first", status = "CLIENT_RETRY", timestamp = "2026-01-01T10:00:00.000Z"),
                MessageEntity("temp_2", id, "OUT", "second", status = "CLIENT_RETRY", timestamp = "2026-01-01T10:00:01.000Z", clientMsgId = "c-2"),
                MessageEntity("temp_3", id, "OUT", "third", status = "SENDING", timestamp = "2026-01-01T10:00:02.000Z"),
            ))
        }
        backend.failNext("/conversations/$id/messages", 503)
        // Opened by phone, so the history load does not take the failure meant for the first retry.
        open(id, phone)
        // Done when the backend has "second" and its temporary row is gone from Room.
        await { st.messagesOf(id).any { it.text == "second" } && rows(id).none { it.id == "temp_2" } }
        val first = rows(id).single { it.id == "temp_1" }
        assertEquals("CLIENT_RETRY", first.status)
        // The failed retry still gave the row a clientMsgId.
        assertNotNull(first.clientMsgId)
        assertEquals("SENDING", rows(id).single { it.id == "temp_3" }.status)

        open(id, phone)
        await { rows(id).none { it.id == "temp_1" } }
        // On the second open the failed text goes out with the same clientMsgId it was given the
        // first time, and after "second".
        assertEquals(listOf("second" to "c-2", "first" to first.clientMsgId), st.messagesOf(id).map { it.text to it.clientMsgId })
    }

    @Test fun failedReaction_isRolledBack() {
        val id = newChat()
        val m = backend.deliverIncoming(id, "Hello")
        val vm = open(id)
        await { rows(id).any { it.id == m.id } }
        backend.failNext("/conversations/$id/react", 500)
        // single() holds because the chat has only the one incoming message.
        runBlocking { vm.sendReaction(rows(id).single(), "👍", token) }
        // The failed call leaves no reaction on either side, so the local change was undone.
        assertNull(rows(id).single().reactions)
        assertNull(st.messages[m.id]!!.reactions)
    }

    @Test fun catalogActions_singleFlightPerMessage() {
        val id = newChat()
        val draft = backend.createCatalogDraft(id, "Cake: 25 EUR")
        val vm = open(id)
        // All three calls pass action revision 1 and are issued back to back, before the first
        // completes.
        vm.approveCatalogDraft(draft.id, null, 1)
        vm.approveCatalogDraft(draft.id, null, 1)
        vm.rejectCatalogDraft(draft.id, 1)
        // One entry, so the repeated calls did not queue further actions.
        assertEquals(setOf(draft.id), vm.inFlightActionMessageIds.value)
        await { vm.inFlightActionMessageIds.value.isEmpty() }
        // One approval reached the backend; a second one, or the reject, would have been refused as stale.
        assertEquals(2, draft.catalog!!.actionRevision)
        assertEquals("SENT", draft.catalog!!.deliveryState)
        // The ignored calls raised no error for the user.
        assertNull(vm.error.value)
    }

    @Test fun sendCheck_needsTunnelAddressAndAnsweringProxy() {
        val id = newChat()
        val vm = open(id)
        // Waits until the send finishes and the row leaves SENDING, then returns the row's final
        // status.
        fun send(text: String): String {
            vm.sendMessage(text)
            await { !vm.isSending.value && rows(id).any { it.text == text && it.status != "SENDING" } }
            return rows(id).first { it.text == text }.status
        }
        // The tunnel through the GoBackend stand-in, with the gateway's config at another interface address.
        val config = runBlocking { app.api.getWgConfig("Bearer $token", "gw-1") }.config
        val wg = GoBackend(app)
        val tunnel = object : Tunnel { override fun getName() = "chat"; override fun onStateChange(newState: Tunnel.State) {} }
        fun up(address: String) = wg.setState(tunnel, Tunnel.State.UP, Config.parse(config.replace("Address = 127.0.0.1/32", "Address = $address").reader().buffered()))

        // No tunnel, then an IPv6-only address, then an IPv4 address with no proxy listening: each
        // send is kept for a client retry.
        assertEquals("CLIENT_RETRY", send("no tunnel"))
        up("fd00::2/128")
        assertEquals("CLIENT_RETRY", send("tunnel without IPv4"))
        up("127.0.0.77/32")
        assertEquals("CLIENT_RETRY", send("proxy silent"))
        up("127.0.0.1/32")
        // The service starts the local proxy. It is destroyed and the tunnel is taken down in
        // finally, so later tests start without either.
        val service = Robolectric.buildService(VpnTunnelService::class.java).create()
        try {
            // Probes port 1080 with a 200 ms connect timeout until the proxy accepts.
            await { runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 1080), 200) } }.isSuccess }
            assertEquals("SENT", send("proxy answers"))
        } finally {
            service.destroy()
            wg.setState(tunnel, Tunnel.State.DOWN, null)
        }
        // Only the last text reached the backend; the refused sends never left the device.
        assertEquals(listOf("proxy answers"), st.messagesOf(id).map { it.text })
    }
}
