/*
 * Wraps one translated string, the only field of this response body.
 */
package com.drarevo.app.data.api

data class TranslateMessageResponse(val textTranslated: String)
