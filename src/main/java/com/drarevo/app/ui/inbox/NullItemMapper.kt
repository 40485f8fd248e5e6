/*
 * A function that ignores its argument and always returns null.
 */
package com.drarevo.app.ui.inbox

object NullItemMapper : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
