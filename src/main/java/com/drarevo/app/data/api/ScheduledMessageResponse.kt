/*
 * Scheduled message reply whose id, text, send time and status are all strings.
 */
package com.drarevo.app.data.api

data class ScheduledMessageResponse(
    val id: String,
    val text: String,
    val sendAt: String,
    val status: String
)
