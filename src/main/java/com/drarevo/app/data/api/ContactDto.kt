/*
 * Contact record in which only the id is required, while phone, names, avatar and language may be
 * null.
 */
package com.drarevo.app.data.api

data class ContactDto(
    val id: String,
    val phone: String?,
    val name: String?,
    val pushName: String?,
    val avatarUrl: String?,
    val language: String?
)
