package com.drarevo.app

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.UpdateOrgSettingsRequest

/** Saves the language on the server and locally, then recreates the activity. */
internal suspend fun changeLanguage(
    prefs: PrefsManager,
    context: Context,
    code: String,
    activity: Activity?,
    isChangingLang: MutableState<Boolean>,
    showLangDialog: MutableState<Boolean>
) {
    // Set before the request so the cancel button is disabled.
    isChangingLang.value = true
    try {
        // With no stored token, nothing is sent or saved, and the dialog is usable again.
        val token = prefs.jwtToken ?: run { isChangingLang.value = false; return }
        val api =
            (context.applicationContext as DrarevoApp).api
        api.updateOrgSettings(
            "Bearer $token",
            UpdateOrgSettingsRequest(ownerLanguage = code)
        )
        // Saved locally only after the server call succeeds.
        prefs.appLanguage = code
        showLangDialog.value = false
        activity?.recreate()
    } catch (e: Exception) {
        e.printStackTrace()
        // The dialog stays open and usable again; on success the flag stays set because the
        // activity is recreated.
        isChangingLang.value = false
        Toast.makeText(
            context,
            context.getString(R.string.settings_lang_save_error),
            Toast.LENGTH_SHORT
        ).show()
    }
}
