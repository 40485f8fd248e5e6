/*
 * Carries one non-null systemPrompt string and no other field.
 */
package com.drarevo.app.data.api

data class OrgAgentPromptRequest(val systemPrompt: String)
