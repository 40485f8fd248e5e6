/*
 * Renders one row of the language picker from a code and label pair looked up by position, so it
 * can be called from an index-based LazyColumn items block. All state comes in as parameters, and
 * changes go out only through the callback; the row keeps no state of its own.
 */
package com.drarevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver is unused in the body but limits callers to inside a lazy list item.
 */
@Composable
fun LazyItemScope.LanguageItemContent(
    itemList: List<Pair<String, String>>,
    index: Int,
    onTranslationSettingsChanged: (Boolean, String) -> Unit,
    isAutoTranslate: Boolean,
    currentLanguage: String
) {
    // The first element is the language code and the second is the display label; index must be
    // within itemList.
    val (code, label) = itemList[index]
    // Picking any entry turns auto-translation on with that code, even if that code is already
    // selected.
    DropdownMenuItem(
        text = {
            // The language currently used for auto-translation is highlighted
            Text(
                text = label,
                color = if (isAutoTranslate && currentLanguage == code) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            )
        },
        onClick = { onTranslationSettingsChanged(true, code) }
    )
}
