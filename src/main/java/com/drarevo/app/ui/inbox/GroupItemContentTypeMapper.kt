/*
 * Adapts a per-group content-type function to the index-based contentType lambda that LazyColumn
 * items takes, by looking up items[index].
 */
package com.drarevo.app.ui.inbox

class GroupItemContentTypeMapper(
    private val contentType: (GroupWithConversation) -> Any?,
    private val items: List<GroupWithConversation>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
