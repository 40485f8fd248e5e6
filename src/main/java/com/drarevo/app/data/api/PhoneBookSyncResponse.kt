/*
 * Carries a single Int count named updated, with no default value.
 */
package com.drarevo.app.data.api

data class PhoneBookSyncResponse(val updated: Int)
