/*
 * Turns conversations into list items, pairing each with its deal stage by contact phone and
 * optionally inserting ad placeholders.
 */
package com.drarevo.app.ui.inbox

import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.DealStageInfo
import com.drarevo.app.data.local.entity.ConversationEntity

/** Interleaves native ad placeholders into the conversation list based on the chats-before-ad setting. */
fun buildDisplayList(
    conversations: List<ConversationEntity>,
    prefs: PrefsManager,
    dealStages: Map<String, DealStageInfo> = emptyMap(),
): List<ChatListItem> {
    if (!prefs.showNativeChatAds) return conversations.map { ChatListItem.ChatEntry(it, dealStages[it.contactPhone]) }
    // A zero or negative setting falls back to 7.
    val everyN = if (prefs.minChatsBeforeAd > 0) prefs.minChatsBeforeAd else 7
    val result = mutableListOf<ChatListItem>()
    conversations.forEachIndexed { idx, chat ->
        result.add(ChatListItem.ChatEntry(chat, dealStages[chat.contactPhone]))
        // With everyN 3 and seven chats, ads follow the 3rd and 6th chat, so the list never starts
        // with an ad.
        if ((idx + 1) % everyN == 0) result.add(ChatListItem.AdPlaceholder)
    }
    return result
}
