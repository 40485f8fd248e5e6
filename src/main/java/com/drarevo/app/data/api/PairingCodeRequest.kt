/*
 * Pairing-code request holding only the phone number as given.
 */
package com.drarevo.app.data.api

data class PairingCodeRequest(
    val phone: String
)
