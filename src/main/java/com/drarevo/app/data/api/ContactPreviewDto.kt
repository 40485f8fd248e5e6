/*
 * Contact preview in which phone and lastMessageAt are required strings, while the name, avatar
 * and message preview may be null.
 */
package com.drarevo.app.data.api

data class ContactPreviewDto(
    val phone: String,
    val displayName: String?,
    val avatarUrl: String?,
    val lastMessageAt: String,
    val lastMessagePreview: String?
)
