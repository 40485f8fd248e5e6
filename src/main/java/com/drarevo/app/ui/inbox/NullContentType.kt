/*
 * Returns null for every item, so all items share one content type.
 */
package com.drarevo.app.ui.inbox

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
