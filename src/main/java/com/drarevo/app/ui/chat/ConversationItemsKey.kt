package com.drarevo.app.ui.chat

class ConversationItemsKey(
    private val key: (Pair<String, String>) -> Any?,
    private val itemList: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's key; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = key(itemList[p1])
}
