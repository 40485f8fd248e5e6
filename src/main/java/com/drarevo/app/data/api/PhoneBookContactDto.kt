/*
 * One contact: a required phone string and a required name.
 */
package com.drarevo.app.data.api

data class PhoneBookContactDto(
    val phone: String,
    val name: String
)
