/*
 * Room DAO for the chat cache: messages keyed by id and grouped by conversationId, and
 * conversations per gateway split into regular and secret lists by isSecret. Flow queries re-emit
 * whenever their table changes. The suspend updates match by id and silently change nothing for an
 * unknown id. syncGatewayConversations replaces the stored list with a server list in one
 * transaction.
 */
package com.drarevo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {

    // ── Messages ─────────────────────────────────────────────────────────────

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestamp ASC")
    fun getMessages(conversationId: String): Flow<List<MessageEntity>>

    /** REPLACE: a row with the same id (the optimistic placeholder) is overwritten. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteMessageById(id: String)

    /**
     * Returns only rows whose status is exactly CLIENT_RETRY, oldest first. timestamp is TEXT, so
     * the order is a string comparison and is chronological only while all timestamps share one
     * format.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND status = 'CLIENT_RETRY' ORDER BY timestamp ASC")
    suspend fun getPendingClientRetryMessages(conversationId: String): List<MessageEntity>

    @Query("UPDATE messages SET clientMsgId = :clientMsgId WHERE id = :id")
    suspend fun updateMessageClientMsgId(id: String, clientMsgId: String)

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun updateMessageStatus(id: String, status: String)

    @Query("UPDATE messages SET sttText = :sttText WHERE id = :id")
    suspend fun updateMessageSttText(id: String, sttText: String?)

    @Query("UPDATE messages SET textTranslated = :textTranslated WHERE id = :id")
    suspend fun updateMessageTranslation(id: String, textTranslated: String)

    /** reactions is the JSON map emoji → senders, or null for none. */
    @Query("UPDATE messages SET reactions = :reactions WHERE id = :id")
    suspend fun updateMessageReactions(id: String, reactions: String?)

    // Shorter names some callers use for the three updates above.
    suspend fun updateTranslation(id: String, textTranslated: String) = updateMessageTranslation(id, textTranslated)
    suspend fun updateSttText(id: String, sttText: String?) = updateMessageSttText(id, sttText)
    suspend fun updateReactions(id: String, reactions: String?) = updateMessageReactions(id, reactions)

    // ── Conversations ────────────────────────────────────────────────────────

    @Query("SELECT * FROM conversations WHERE id = :id")
    fun getConversationByIdFlow(id: String): Flow<ConversationEntity?>

    /**
     * Returns null when no row has this id; the Flow variant above emits null in that case
     * instead.
     */
    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getConversationById(id: String): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE isSecret = 0 ORDER BY lastMessageAt DESC")
    fun getRegularConversations(): Flow<List<ConversationEntity>>

    /**
     * isSecret is stored as 0 or 1. Rows with a null lastMessageAt sort last in this DESC order,
     * because SQLite puts NULLs first in ascending order.
     */
    @Query("SELECT * FROM conversations WHERE isSecret = 1 ORDER BY lastMessageAt DESC")
    fun getSecretConversations(): Flow<List<ConversationEntity>>

    /** Total unread messages across secret conversations (0 when there are none). */
    @Query("SELECT COALESCE(SUM(unreadCount), 0) FROM conversations WHERE isSecret = 1")
    fun getSecretUnreadCount(): Flow<Int>

    @Query("SELECT * FROM conversations WHERE type = :type ORDER BY lastMessageAt DESC")
    fun getConversationsByType(type: String): Flow<List<ConversationEntity>>

    /** phone is digits only; stored phones may carry a leading '+'. */
    @Query("SELECT * FROM conversations WHERE gatewayId = :gatewayId AND (contactPhone = :phone OR REPLACE(contactPhone, '+', '') = :phone) LIMIT 1")
    suspend fun getConversationByPhoneAndGateway(phone: String, gatewayId: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversations(items: List<ConversationEntity>)

    /**
     * Deletes every row of another gateway and every row of this gateway whose id is absent from
     * keepIds. With an empty keepIds the NOT IN test is true for all rows, so the table is
     * emptied.
     */
    @Query("DELETE FROM conversations WHERE gatewayId != :gatewayId OR id NOT IN (:keepIds)")
    suspend fun deleteConversationsNotIn(gatewayId: String, keepIds: List<String>)

    /**
     * Makes the local list mirror the server's list for the gateway: every other row, including
     * rows of other gateways, is deleted, then items are upserted.
     */
    @Transaction
    suspend fun syncGatewayConversations(gatewayId: String, items: List<ConversationEntity>) {
        // Both statements share the @Transaction, so Flow observers see one change and a failed
        // insert rolls the delete back.
        deleteConversationsNotIn(gatewayId, items.map { it.id })
        // REPLACE writes every column from the items, so local-only values such as isSecret or
        // conversationLanguage survive only if the items already carry them.
        insertConversations(items)
    }

    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :conversationId")
    suspend fun resetUnreadCount(conversationId: String)

    /** Returns the number of rows updated: 0 when the conversation is not stored locally. */
    @Query("UPDATE conversations SET lastMessagePreview = :preview, lastMessageAt = :timestamp, unreadCount = :unreadCount WHERE id = :id")
    suspend fun patchConversationMeta(id: String, preview: String, timestamp: String, unreadCount: Int): Int

    @Query("UPDATE conversations SET lastMessageJson = :lastMessageJson WHERE id = :id")
    suspend fun updateLastMessageJson(id: String, lastMessageJson: String)

    /**
     * Boolean parameters are bound as 1 or 0, matching the INTEGER isSecret column read by the
     * secret and regular lists.
     */
    @Query("UPDATE conversations SET isSecret = :isSecret WHERE id = :id")
    suspend fun updateConversationIsSecret(id: String, isSecret: Boolean)

    @Query("UPDATE conversations SET conversationLanguage = :language WHERE id = :id")
    suspend fun updateConversationLanguage(id: String, language: String)

    @Query("UPDATE conversations SET isAutoTranslate = :isAutoTranslate WHERE id = :id")
    suspend fun updateConversationIsAutoTranslate(id: String, isAutoTranslate: Boolean)

    /**
     * keywords and monitoringEnabled are always written together, so a caller changing one passes
     * the current value of the other.
     */
    @Query("UPDATE conversations SET keywords = :keywords, monitoringEnabled = :monitoringEnabled WHERE id = :id")
    suspend fun updateConversationKeywords(id: String, keywords: String, monitoringEnabled: Boolean)

    @Query("UPDATE conversations SET aiMode = :aiMode WHERE id = :id")
    suspend fun updateConversationAiMode(id: String, aiMode: String)

    /**
     * Updates every conversation of the contact across gateways: rows with this contactId, plus,
     * when phone is not null, rows whose contactPhone equals it exactly. A null avatarUrl clears
     * the avatar.
     */
    @Query("UPDATE conversations SET contactAvatarUrl = :avatarUrl WHERE contactId = :contactId OR (:phone IS NOT NULL AND contactPhone = :phone)")
    suspend fun updateContactAvatarByContactId(contactId: String, avatarUrl: String?, phone: String?)

    /** Group avatars are kept in contactAvatarUrl. */
    @Query("UPDATE conversations SET contactAvatarUrl = :avatarUrl WHERE groupJid = :groupJid")
    suspend fun updateContactAvatarByGroupJid(groupJid: String, avatarUrl: String?)

    /**
     * Exact match on contactPhone, unlike getConversationByPhoneAndGateway, which also strips '+'.
     * Here '+491234' and '491234' count as different numbers.
     */
    @Query("UPDATE conversations SET contactAvatarUrl = :avatarUrl WHERE contactPhone = :phone")
    suspend fun patchContactAvatarByPhone(phone: String, avatarUrl: String)

    @Query("UPDATE conversations SET contactAvatarUrl = :avatarUrl WHERE id = :conversationId")
    suspend fun patchGroupAvatarByConversationId(conversationId: String, avatarUrl: String)

    @Query("UPDATE conversations SET contactName = :name WHERE id = :conversationId")
    suspend fun updateContactName(conversationId: String, name: String)
}
