/*
 * Turns a per-group key function into the index-based key lambda; InboxScreen keys each group by
 * its jid.
 */
package com.drarevo.app.ui.inbox

class GroupItemKeyMapper(
    private val key: (GroupWithConversation) -> Any,
    private val items: List<GroupWithConversation>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
