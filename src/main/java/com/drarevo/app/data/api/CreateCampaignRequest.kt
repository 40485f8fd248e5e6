/*
 * Input for creating a campaign: four required strings, with phones, limits, send hours, timezone
 * and reply settings defaulting to null.
 */
package com.drarevo.app.data.api

data class CreateCampaignRequest(
    val name: String,
    val templateText: String,
    val gatewayId: String,
    val targetType: String,
    val phones: List<String>? = null,
    val dailyLimit: Int? = null,
    val sendFromHour: Int? = null,
    val sendToHour: Int? = null,
    val timezoneId: String? = null,
    val replyPrompt: String? = null,
    val replyWindowHours: Int? = null
)
