/*
 * Holds the onboarding choices of owner language and translation toggle as state flows, and on
 * completion sends them to the organisation settings API with the saved JWT. completeOnboarding
 * reads the flows' current values, so setLanguage and setTranslationEnabled must be called before
 * it. Local preferences are written and onSuccess runs only after the request returns without
 * throwing.
 */
package com.drarevo.app.ui.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.api.UpdateOrgSettingsRequest
import com.drarevo.app.util.LANGUAGES
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class LanguageOnboardingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Assumes the process Application is DrarevoApp; any other class throws ClassCastException
     * when the ViewModel is created.
     */
    private val app = application as DrarevoApp
    private val api: DrarevoApi = app.api
    private val prefs: PrefsManager = app.prefs

    /**
     * True only while completeOnboarding's coroutine runs; the finally block resets it even after
     * an early return or a failure.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Falls back to Russian when the device language is not supported
    private val _ownerLanguage = MutableStateFlow(
        Locale.getDefault().language.let { if (it in LANGUAGES.map { l -> l.first }) it else "ru" }
    )
    val ownerLanguage: StateFlow<String> = _ownerLanguage.asStateFlow()

    private val _translationEnabled = MutableStateFlow(true)
    val translationEnabled: StateFlow<Boolean> = _translationEnabled.asStateFlow()

    fun setLanguage(lang: String)         { _ownerLanguage.value = lang }
    fun setTranslationEnabled(enabled: Boolean) { _translationEnabled.value = enabled }

    fun completeOnboarding(onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // With no saved token the coroutine returns before any request or callback, yet
                // finally still clears isLoading.
                val token = prefs.jwtToken ?: return@launch
                api.updateOrgSettings(
                    "Bearer $token",
                    UpdateOrgSettingsRequest(
                        ownerLanguage      = _ownerLanguage.value,
                        translationEnabled = _translationEnabled.value
                    )
                )
                // Written only after the API call succeeds, so a failed request leaves onboarding
                // unmarked locally.
                prefs.onboardingCompleted = true
                prefs.appLanguage = _ownerLanguage.value
                onSuccess()
            } catch (e: Exception) {
                // Failures are only logged: preferences stay unchanged and onSuccess is not
                // called.
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }
}
