/*
 * Builds the settings screen as a composable that reads and drives state on the owning
 * MainActivity's view model. Choosing a language opens a dialog, and an in-progress flag keeps
 * that dialog open until the change finishes. The contact sync button checks the READ_CONTACTS
 * permission first and only asks for it when missing. The battery button appears only while the
 * app is not exempt from battery optimization, and that status is checked again each time the
 * screen resumes. Logging out works through the view model and then recreates the activity.
 */
package com.drarevo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import com.drarevo.app.data.PrefsManager
import java.util.Locale

/**
 * Wraps the activity so the screen can be called like a function through the invoke operator and
 * reach its view model and recreate().
 */
class MainActivitySettingsContent(private val mainActivity: MainActivity) {
@Composable
operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val context = LocalContext.current
    // Null when the composition's context is not an Activity; it is passed on as is to the
    // language list.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Remembered so one PrefsManager is reused across recompositions instead of being rebuilt each
    // time.
    val prefs = remember { PrefsManager(context) }

    // Pairs each language code with its name in that language; the same list supplies the label
    // lookup and the dialog's entries.
    val appLangs = listOf(
        "en" to "English", 
        "ru" to "Русский", 
        "kk" to "Қазақ", 
        "ky" to "Кыргызча", 
        "tk" to "Türkmençe",
        "tg" to "Тоҷикӣ",
        "de" to "Deutsch",
        "es" to "Español",
        "fr" to "Français",
        "id" to "Bahasa Indonesia",
        "ko" to "한국어",
        "ms" to "Bahasa Melayu",
        "pt" to "Português",
        "zh" to "中文"
    )
    // Saved language, otherwise the device language if it is supported, otherwise English.
    val currentLang = remember { prefs.appLanguage ?: Locale.getDefault().language.let { if (appLangs.any { l -> l.first == it }) it else "en" } }
    // Falls back to the raw code when a saved language is not in the list, so a saved "it" would
    // show as "it".
    val currentLangName = appLangs.firstOrNull { it.first == currentLang }?.second ?: currentLang
    val showLangDialog = remember { mutableStateOf(false) }
    // While true, tapping outside the dialog does not close it.
    val isChangingLang = remember { mutableStateOf(false) }

    if (showLangDialog.value) {
        // The only button passed is LanguageCancelButton, which gets both flags; the list gets
        // everything it needs to apply a choice.
        AlertDialog(
            onDismissRequest = { if (!isChangingLang.value) showLangDialog.value = false },
            confirmButton = { LanguageCancelButton(showLangDialog, isChangingLang).invoke() },
            title = { Text(stringResource(R.string.settings_my_language)) },
            text = { LanguageListContent(appLangs, isChangingLang, scope, prefs, context, activity, showLangDialog, currentLang)() }
        )
    }

    // Registered on every composition, not only on click, because the launcher must exist before
    // launch() is called.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                mainActivity.viewModel.syncContacts()
            } else {
                // This message is a hard-coded Russian literal rather than a string resource, so
                // it does not follow the chosen language.
                Toast.makeText(context, "Необходим доступ к контактам", Toast.LENGTH_SHORT).show()
            }
        }
    )
    // Read once when first composed; without the resume observer it would stay stale after the
    // user returns from the system dialog.
    var isIgnoringBatteryOpt by remember { mutableStateOf(mainActivity.viewModel.isIgnoringBatteryOptimizations()) }
    val batteryOptLifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose.
    DisposableEffect(batteryOptLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // ON_RESUME fires when the user comes back from the exemption request, so the
                // button disappears once the exemption is granted.
                isIgnoringBatteryOpt = mainActivity.viewModel.isIgnoringBatteryOptimizations()
            }
        }
        batteryOptLifecycleOwner.lifecycle.addObserver(observer)
        onDispose { batteryOptLifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = stringResource(R.string.settings_title), style = MaterialTheme.typography.titleLarge)
            OutlinedButton(
                onClick = { showLangDialog.value = true },
                modifier = Modifier.fillMaxWidth(0.8f),
                content = { Text("${stringResource(R.string.settings_my_language)}: $currentLangName") }
            )
            // Syncs at once when permission is already held; otherwise the launcher's result
            // decides between syncing and the toast.
            Button(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        mainActivity.viewModel.syncContacts()
                    } else {
                        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                    }
                },
                modifier = Modifier.fillMaxWidth(0.8f),
                content = { Text(stringResource(R.string.settings_sync_contacts)) }
            )
            // Hidden once the app is exempt, since the request would do nothing.
            if (!isIgnoringBatteryOpt) {
                OutlinedButton(
                    onClick = {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                        context.startActivity(intent)
                    },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    content = { Text(stringResource(R.string.settings_battery_optimization)) }
                )
            }
            // Logs out on a single tap, with no confirmation step here. The activity is then
            // recreated, so the start destination is worked out again from isAuthenticated.
            Button(
                onClick = {
                    mainActivity.viewModel.logout()
                    mainActivity.recreate()
                },
                modifier = Modifier.fillMaxWidth(0.8f),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer),
                content = { Text(stringResource(R.string.main_logout)) }
            )
        }
    }
}
}
