/*
 * Carries an optional name, language and notes, each null by default.
 */
package com.drarevo.app.data.api

data class UpdateContactRequest(
    val name: String? = null,
    val language: String? = null,
    val notes: String? = null
)
