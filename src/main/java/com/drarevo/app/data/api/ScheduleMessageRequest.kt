/*
 * Request body pairing message text with a sendAt time held as a string.
 */
package com.drarevo.app.data.api

data class ScheduleMessageRequest(val text: String, val sendAt: String)
