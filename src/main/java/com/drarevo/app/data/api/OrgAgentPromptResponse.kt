/*
 * Carries one non-null system prompt string with no default value.
 */
package com.drarevo.app.data.api

data class OrgAgentPromptResponse(val systemPrompt: String)
