/*
 * Pairs a reply with its sessionId and an isComplete flag; generatedPrompt is optional.
 */
package com.drarevo.app.data.api

data class OnboardingChatResponse(
    val reply: String,
    val isComplete: Boolean,
    val sessionId: String,
    val generatedPrompt: String? = null
)
