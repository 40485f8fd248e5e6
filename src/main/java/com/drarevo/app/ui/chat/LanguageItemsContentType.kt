/*
 * Adapts a per-item content-type function to the index-based form that LazyColumn items takes, by
 * looking each index up in itemList.
 */
package com.drarevo.app.ui.chat

class LanguageItemsContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val itemList: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Resolves the content type for the item at this position; the index must lie within itemList.
     */
    override fun invoke(index: Int): Any? = contentType(itemList[index])
}
