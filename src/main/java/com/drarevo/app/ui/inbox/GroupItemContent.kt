/*
 * Per-index row content for the Groups LazyColumn. It looks up the entry by index and wraps the
 * click in an OpenGroupAction built from the view model, the entry and the open-chat callback. It
 * then draws GroupItem and an inset divider. It pairs with GroupItemKeyMapper and
 * GroupItemContentTypeMapper, which read the same list by the same index.
 */
package com.drarevo.app.ui.inbox

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one inbox row, then a divider beneath it.
 */
class GroupItemContent(
    private val items: List<GroupWithConversation>,
    private val viewModel: InboxViewModel,
    private val onConversationClick: (String, String?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items.
        val gwc = items[index]
        // Keep the click action stable across recompositions
        val onClick = remember(gwc, viewModel, onConversationClick) {
            OpenGroupAction(viewModel, gwc, onConversationClick)
        }
        // Clicks go through the remembered action, rebuilt only when gwc, viewModel or the
        // callback change.
        GroupItem(gwc, onClick)
        // Drawn after every row, including the last one.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}
