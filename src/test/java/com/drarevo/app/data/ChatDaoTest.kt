/*
 * Exercises the chat DAO and the lite translation DAO against the app's Room database, obtained
 * through the application. The helpers build conversation and message rows with defaults, so each
 * test only spells out the fields it checks. The tests cover mirroring a gateway's server list,
 * secret chats and their unread sum, meta patches and phone lookup, message replacement and the
 * retry queue, and insert against upsert for translations.
 */
package com.drarevo.app.data

import androidx.test.core.app.ApplicationProvider
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.data.local.entity.LiteTranslationEntity
import com.drarevo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

/** The queries of the app's database that carry logic. */
@RunWith(RobolectricTestRunner::class)
class ChatDaoTest {
    private val db = ApplicationProvider.getApplicationContext<DrarevoApp>().database
    private val dao = db.chatDao()

    /**
     * Removes any Timber trees planted during the test, so none carry over to the next.
     */
    @After fun tearDown() = Timber.uprootAll()

    /**
     * The time defaults to the id, so rows sort by id; the regular list comes newest first, which
     * puts "b" before "a".
     */
    private fun conv(id: String, gw: String = "gw-1", unread: Int = 0, secret: Boolean = false, phone: String? = null, at: String = id) =
        ConversationEntity(id, gw, "Shop", null, phone, null, null, null, null, "OPEN", at, null, unread, "WHATSAPP", isSecret = secret)

    /**
     * The id is appended to a fixed timestamp, so single-digit ids give times that sort in id
     * order.
     */
    private fun msg(id: String, status: String = "SENT", conv: String = "c1", text: String = id) =
        MessageEntity(id, conv, "OUT", text, null, null, null, null, status, "2026-01-01T00:00:0$id", null)

    private fun ids(list: List<ConversationEntity>) = list.map { it.id }

    @Test fun syncMirrorsTheServerListAndDropsEveryOtherRow() = runBlocking {
        dao.syncGatewayConversations("gw-2", listOf(conv("x", gw = "gw-2")))
        // Syncing gw-1 also removes gw-2's "x", so after a sync the table holds only the list just
        // given.
        dao.syncGatewayConversations("gw-1", listOf(conv("a"), conv("b")))
        assertEquals(listOf("b", "a"), ids(dao.getRegularConversations().first()))

        // The second sync drops "a" and replaces "b" with its new unread count of 4.
        dao.syncGatewayConversations("gw-1", listOf(conv("b", unread = 4)))
        assertEquals(listOf(4), dao.getRegularConversations().first().map { it.unreadCount })

        // Syncing an empty list, even for a gateway no row has, leaves the table empty.
        dao.syncGatewayConversations("__none__", emptyList())
        assertEquals(emptyList<String>(), ids(dao.getRegularConversations().first()))
    }

    @Test fun secretChatsAreListedApartAndTheirUnreadCountsSummed() = runBlocking {
        assertEquals(0, dao.getSecretUnreadCount().first())
        // Only the secret rows are summed: 2 + 3 = 5, while r's 5 stays out of the secret count.
        dao.syncGatewayConversations("gw-1", listOf(conv("r", unread = 5), conv("s1", unread = 2, secret = true), conv("s2", unread = 3, secret = true)))
        assertEquals(5, dao.getSecretUnreadCount().first())
        assertEquals(listOf("r"), ids(dao.getRegularConversations().first()))
        // Moving s2 out of the secret list leaves s1 alone there, and the sum drops to 2.
        dao.updateConversationIsSecret("s2", false)
        assertEquals(listOf("s1"), ids(dao.getSecretConversations().first()))
        assertEquals(2, dao.getSecretUnreadCount().first())
    }

    @Test fun patchReportsWhetherTheConversationIsStoredAndPhoneLookupIgnoresThePlus() = runBlocking {
        dao.syncGatewayConversations("gw-1", listOf(conv("c1", unread = 7, phone = "+77010000001")))
        // Returns the number of rows changed: 1 for the stored conversation, 0 for an id that has
        // no row.
        assertEquals(1, dao.patchConversationMeta("c1", "hi", "2026-02-01T00:00:00Z", 0))
        assertEquals(0, dao.patchConversationMeta("missing", "hi", "2026-02-01T00:00:00Z", 0))
        val c = dao.getConversationById("c1")!!
        assertEquals(listOf<Any?>("hi", "2026-02-01T00:00:00Z", 0), listOf(c.lastMessagePreview, c.lastMessageAt, c.unreadCount))

        // The number without its plus matches the stored "+77010000001", but only within the same
        // gateway.
        assertEquals("c1", dao.getConversationByPhoneAndGateway("77010000001", "gw-1")?.id)
        assertNull(dao.getConversationByPhoneAndGateway("77010000001", "gw-2"))
    }

    @Test fun messagesAreReplacedByIdAndOnlyClientRetryOnesAreResent() = runBlocking {
        dao.insertMessages(listOf(msg("1", "SENDING"), msg("2", "CLIENT_RETRY"), msg("3", "CLIENT_RETRY", conv = "c2")))
        // Same id, so the server copy replaces the SENDING row; the reactions update then applies
        // to that copy.
        dao.insertMessages(listOf(msg("1", "SENT", text = "server copy")))
        dao.updateReactions("1", """{"👍":["me"]}""")
        val first = dao.getMessages("c1").first().first()
        assertEquals(listOf<Any?>("SENT", "server copy", """{"👍":["me"]}"""), listOf(first.status, first.text, first.reactions))
        // Only c1's CLIENT_RETRY row is pending: message 1 is SENT and message 3 belongs to c2.
        assertEquals(listOf("2"), dao.getPendingClientRetryMessages("c1").map { it.id })
    }

    @Test fun liteTranslationsKeepTheFirstInsertUnlessUpserted() = runBlocking {
        val lite = db.liteTranslationDao()
        val item = LiteTranslationEntity("t1", "gw-1", "c1", "Aigerim", originalText = "Привет", translatedText = "Hi", sttText = null, isVoice = false, createdAt = "2026-01-01T00:00:00Z")
        lite.insert(item)
        // A plain insert of an existing id is dropped, so the first text stays until upsert
        // replaces it.
        lite.insert(item.copy(translatedText = "ignored"))
        assertEquals("Hi", lite.getAllFlow("gw-1").first().single().translatedText)
        lite.upsert(item.copy(translatedText = "Hello"))
        assertEquals("Hello", lite.getAll("gw-1").single().translatedText)
    }
}
