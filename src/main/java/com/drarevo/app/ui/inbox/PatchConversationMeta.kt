/*
 * Writes one conversation's preview, time and unread count, then its last-message JSON when one is
 * given.
 */
package com.drarevo.app.ui.inbox

internal class PatchConversationMeta(
    private val model: InboxViewModel,
    private val convId: String,
    private val preview: String?,
    private val lastAt: String?,
    private val unreadCount: Int,
    private val lastMessageJson: String?) {
    suspend operator fun invoke() {
        val updated = model.dao.patchConversationMeta(convId, preview!!, lastAt!!, unreadCount)
        if (lastMessageJson != null) {
            model.dao.updateLastMessageJson(convId, lastMessageJson)
        }
        // Zero updated rows means no stored conversation matched convId, so the whole list is
        // reloaded.
        if (updated == 0) {
            model.loadConversations()
        }
    }
}
