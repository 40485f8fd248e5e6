/*
 * Carries every campaign field with no defaults; only replyPrompt and replyWindowHours accept
 * null.
 */
package com.drarevo.app.data.api

data class UpdateCampaignRequest(
    val name: String,
    val templateText: String,
    val dailyLimit: Int,
    val sendFromHour: Int,
    val sendToHour: Int,
    val replyPrompt: String?,
    val replyWindowHours: Int?
)
