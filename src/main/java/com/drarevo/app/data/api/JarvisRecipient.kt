/*
 * One contact entry; sentStatus and sentError default to null when not supplied.
 */
package com.drarevo.app.data.api

data class JarvisRecipient(
    val contactId: String,
    val name: String,
    val phone: String,
    val matched: Boolean,
    val sentStatus: String? = null,
    val sentError: String? = null
)
