/*
 * Sorts groups newest first by swapping arguments to compareValues, so null lastMessageAt values
 * end up last.
 */
package com.drarevo.app.ui.inbox

import kotlin.comparisons.compareValues

class GroupLastMessageComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as GroupWithConversation).lastMessageAt,
        (a as GroupWithConversation).lastMessageAt,
    )
}
