/*
 * Requests a deal for a phone number; both names default to null.
 */
package com.drarevo.app.data.api

data class CreateDealForPhoneRequest(
    val phone: String,
    val name: String? = null,
    val pushName: String? = null
)
