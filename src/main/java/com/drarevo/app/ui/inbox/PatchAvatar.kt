/*
 * Writes a new avatar URL to stored data, choosing the target by type: a contact matched by phone
 * for PERSONAL, or a group matched by conversation id for GROUP. The GROUP branch also updates the
 * in-memory group list. Any other type does nothing.
 */
package com.drarevo.app.ui.inbox

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class PatchAvatar(
    private val type: String,
    private val data: JSONObject,
    private val model: InboxViewModel,
    private val fullUrl: String) {
    suspend operator fun invoke() {
        if (type == "PERSONAL") {
            // A missing or empty phone ends the call without writing.
            val phone = data.optString("phone").takeIf { it.isNotEmpty() } ?: return
            model.dao.patchContactAvatarByPhone(phone, fullUrl)
        } else if (type == "GROUP") {
            val convId = data.optString("conversationId").takeIf { it.isNotEmpty() } ?: return
            model.dao.patchGroupAvatarByConversationId(convId, fullUrl)
            // Also patch the in-memory _groups list.
            model._groups.update { list ->
                list.map { if (it.conversationId == convId) it.copy(avatarUrl = fullUrl) else it }
            }
        }
    }
}
