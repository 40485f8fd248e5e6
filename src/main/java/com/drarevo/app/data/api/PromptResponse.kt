/*
 * Holds a system prompt reply, with a default flag and an optional error.
 */
package com.drarevo.app.data.api

data class PromptResponse(val systemPrompt: String?, val isDefault: Boolean = false, val error: String? = null)
