/*
 * Turns a per-item key function into an index-based one by looking the index up in itemList.
 */
package com.drarevo.app.ui.chat

class LanguageItemsKey(
    private val key: (Pair<String, String>) -> Any?,
    private val itemList: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(itemList[index])
}
