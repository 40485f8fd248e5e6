/*
 * Holds only a success flag; no error detail is carried.
 */
package com.drarevo.app.data.api

data class OnboardingApplyResponse(val success: Boolean)
