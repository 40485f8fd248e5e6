/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.drarevo.app.ui.inbox

class ItemKeyMapper(
    private val key: (ChatListItem) -> Any,
    private val items: List<ChatListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
