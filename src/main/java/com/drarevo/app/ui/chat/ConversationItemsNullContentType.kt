package com.drarevo.app.ui.chat

/**
 * Every item gets the same null content type, whatever the pair holds.
 */
class ConversationItemsNullContentType : (Pair<String, String>) -> Nothing? {
    override fun invoke(p1: Pair<String, String>): Nothing? = null
}
