/*
 * Carries one campaign's template, status, send counts, daily limit and hour window; the start,
 * completion and reply settings may be null.
 */
package com.drarevo.app.data.api

data class CampaignDto(
    val id: String,
    val name: String,
    val templateText: String,
    val status: String,
    val totalCount: Int,
    val sentCount: Int,
    val failedCount: Int,
    val dailyLimit: Int,
    val sendFromHour: Int,
    val sendToHour: Int,
    val startedAt: String?,
    val completedAt: String?,
    val createdAt: String,
    val replyPrompt: String? = null,
    val replyWindowHours: Int? = null
)
