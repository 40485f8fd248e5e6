/*
 * Fetches a prompt by id and publishes its system prompt and default flag, or its error, to model
 * state.
 */
package com.drarevo.app.ui

import retrofit2.HttpException

internal suspend fun loadPromptBody(
    model: MainViewModel,
    id: String,
    isRetry: Boolean
) {
    // With no token, returns without fetching.
    val token = model.prefs.jwtToken ?: return
    try {
        val resp = model.api.getPrompt("Bearer $token", id)
        if (resp.error != null) {
            model._errorMessage.value = resp.error
        } else {
            resp.systemPrompt?.let { model._systemPrompt.value = it }
            model._isDefaultPrompt.value = resp.isDefault
        }
    } catch (e: Exception) {
        // An anonymous 401 re-authenticates once and retries with isRetry set, which prevents
        // looping; other failures are ignored.
        if (e is HttpException && e.code() == 401 && model.prefs.isAnonymous && !isRetry) {
            model.silentReAuth { model.loadPrompt(id, isRetry = true) }
        }
    }
}
