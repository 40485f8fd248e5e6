/*
 * Anonymous account identity with its org ID and anonymity flag.
 */
package com.drarevo.app.data.api

data class AnonymousUser(val id: String, val orgId: String, val isAnonymous: Boolean)
