/*
 * Both fields are nullable and default to null when constructed without arguments.
 */
package com.drarevo.app.data.api

data class OnboardingTranscribeResponse(
    val text: String? = null,
    val error: String? = null
)
