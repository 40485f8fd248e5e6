/*
 * Returns true when a conversation entity is given, false for null.
 */
package com.drarevo.app.ui.inbox

import com.drarevo.app.data.local.entity.ConversationEntity

internal class StartDirectChatHasConversation {
    suspend operator fun invoke(entity: ConversationEntity?): Boolean = entity != null
}
