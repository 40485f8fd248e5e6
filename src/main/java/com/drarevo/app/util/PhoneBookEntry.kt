/*
 * Holds a contact display name with its digits-and-plus-only phone number.
 */
package com.drarevo.app.util

data class PhoneBookEntry(
    val phone: String,
    val name: String
)
