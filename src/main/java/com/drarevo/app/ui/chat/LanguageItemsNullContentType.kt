/*
 * Used with LanguageItemsContentType to give all language rows one shared content type.
 */
package com.drarevo.app.ui.chat

/**
 * Every item gets the same null content type, whatever the pair holds.
 */
class LanguageItemsNullContentType : (Pair<String, String>) -> Nothing? {
    override fun invoke(item: Pair<String, String>): Nothing? = null
}
