/*
 * List rows are either the shared AdPlaceholder object or a ChatEntry holding a conversation and
 * optional dealInfo.
 */
package com.drarevo.app.ui.inbox

import com.drarevo.app.data.api.DealStageInfo
import com.drarevo.app.data.local.entity.ConversationEntity

sealed class ChatListItem {
    object AdPlaceholder : ChatListItem()
    data class ChatEntry(
        val conversation: ConversationEntity,
        val dealInfo: DealStageInfo? = null
    ) : ChatListItem()
}
