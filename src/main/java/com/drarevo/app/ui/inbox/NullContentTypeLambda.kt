package com.drarevo.app.ui.inbox

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NullContentTypeLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
