/*
 * A stateless singleton function object that fits anywhere an (Any) -> Any? content-type lambda is
 * expected.
 */
package com.drarevo.app.ui.chat

// Default content type: no item has one.
internal object NullContentType : (Any) -> Any? {
    /**
     * The item is ignored; every index gets the same null type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
