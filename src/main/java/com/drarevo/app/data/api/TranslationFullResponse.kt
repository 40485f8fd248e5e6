/*
 * Groups three required strings, sttText, translatedText and originalText, none of them nullable.
 */
package com.drarevo.app.data.api

data class TranslationFullResponse(
    val sttText: String,
    val translatedText: String,
    val originalText: String
)
