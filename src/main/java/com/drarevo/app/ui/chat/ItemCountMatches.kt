/*
 * Checks whether the list layout's item count equals the size chatScreenMessages gives for the
 * messages state; it must run in a coroutine.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.State

import com.drarevo.app.data.local.entity.MessageEntity

internal class ItemCountMatches(private val messages: State<List<MessageEntity>>) {
    suspend operator fun invoke(layoutInfo: LazyListLayoutInfo): Boolean {
        return layoutInfo.totalItemsCount == chatScreenMessages(messages).size
    }
}
