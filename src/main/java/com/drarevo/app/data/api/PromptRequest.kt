/*
 * Carries one system prompt string, the same shape as OrgAgentPromptResponse.
 */
package com.drarevo.app.data.api

data class PromptRequest(val systemPrompt: String)
