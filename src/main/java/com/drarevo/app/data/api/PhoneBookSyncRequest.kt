/*
 * Groups PhoneBookContactDto entries into one list under the contacts property.
 */
package com.drarevo.app.data.api

data class PhoneBookSyncRequest(val contacts: List<PhoneBookContactDto>)
