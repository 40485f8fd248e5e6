/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.drarevo.app.ui.inbox

class ItemContentTypeMapper(
    private val contentType: (ChatListItem) -> Any?,
    private val items: List<ChatListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
