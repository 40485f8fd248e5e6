package com.drarevo.app.ui.inbox

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: (GroupWithConversation) -> Any,
    private val items: List<GroupWithConversation>
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
