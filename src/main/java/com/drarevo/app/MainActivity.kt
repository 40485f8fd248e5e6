package com.drarevo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.ui.MainViewModel
import com.drarevo.app.ui.catalog.CatalogUploadMessage
import com.drarevo.app.ui.withSession
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    internal val viewModel: MainViewModel by viewModels()

    // Notification permission request at start (Android 13+)
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The granted or denied result is not used. The handler is a suspend function, so it runs
        // in lifecycleScope.
        lifecycleScope.launch {
            handleNotificationPermissionResult()
        }
    }

    internal val requestContactsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Launcher for the system VPN permission request.
    // If the result code is not RESULT_OK, the permission is checked again:
    // if it is already granted, connect anyway.
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.connectTunnelConfirmed()
        } else {
            if (viewModel.prepareVpnPermissionIntent() == null) {
                viewModel.connectTunnelConfirmed()
            }
        }
    }

    /**
     * This runs before onCreate, when viewModels() cannot be used yet, so the language comes
     * straight from prefs. A saved choice wins; otherwise the device language is used if it is
     * listed, else "en" (device "ja" gives "en").
     */
    override fun attachBaseContext(newBase: Context) {
        // Read the language synchronously, before the ViewModel is initialised
        val prefs = PrefsManager(newBase)
        val lang = prefs.appLanguage ?: run {
            val dev = Locale.getDefault().language
            if (dev in setOf("en","ru","kk","ky","tk","tg","de","es","fr","id","ko","ms","pt","zh")) dev else "en"
        }
        // Copy the configuration so the locale is set on a new context, not on newBase's
        // resources.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(lang))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * Checks the VPN permission through VpnService.prepare().
     * If the permission is already granted, calls [onGranted];
     * otherwise shows an explanation before the system request.
     */
    fun requestVpnPermission(onGranted: () -> Unit) {
        try {
            // null means this app already holds VPN consent; otherwise the intent opens the system
            // consent dialog.
            val intent = VpnService.prepare(this)
            if (intent == null) {
                // Permission was granted earlier
                onGranted()
            } else {
                // The explanation is shown first; the system dialog is started only later from
                // launchVpnIntent.
                viewModel.showVpnPermissionExplanation()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "VPN недоступен: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    internal fun launchVpnIntent() {
        try {
            // Prepare again because consent may have changed while the explanation was showing.
            val intent = VpnService.prepare(this)
            if (intent != null) vpnPermissionLauncher.launch(intent) else viewModel.connectTunnelConfirmed()
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка запуска VPN: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: content draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
        }
        setContent { MaterialTheme { MainActivityRoot(this@MainActivity).Content() } }
        // A notification tap that starts the activity carries its extras here, not in onNewIntent.
        if (savedInstanceState == null) viewModel.handleNavigationIntent(intent)
        // A signed-in start registers the install's FCM token; the view model's guard keeps it to once.
        viewModel.forceRefreshFcmToken()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Update the intent so that getIntent() returns the new one
        setIntent(intent)
        if (intent != null) {
            viewModel.handleNavigationIntent(intent)
        }
    }

    // Once the notification dialog has closed, READ_CONTACTS is asked for.
    private suspend fun handleNotificationPermissionResult() {
        launchContactsPermissionAfterDelay(this)
    }

    /** Starts an anonymous trial session; [onSuccess] runs once it is saved. */
    fun startTrial(onSuccess: () -> Unit) {
        viewModel.silentReAuth {
            viewModel._isAuthenticated.value = true
            onSuccess()
        }
    }

    // Chat pins belong to the Lite connection screen; the full app keeps none.
    fun refreshChatPins() {}

    /** Onboarding's "open gateways": with a session (a new user gets the anonymous one), loads the gateways, then [onFinish]. */
    fun saveDeferredGatewaysRoutine(onFinish: () -> Unit, onRetry: (String) -> Unit) {
        viewModel.withSession { lifecycleScope.launch {
            try {
                viewModel.syncGateways()
                onFinish()
            } catch (e: Exception) {
                onRetry(e.message ?: "")
            }
        } }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the VPN status only while not marked connected, so a tunnel changed outside the
        // app is noticed.
        if (!viewModel.tunnelConnected.value) {
            lifecycleScope.launch { viewModel.checkVpnStatus() }
        }
    }

}

/**
 * The when has no else branch, so adding a CatalogUploadMessage value without a string here stops
 * the build. retryAfterSeconds is read only for RATE_LIMITED and ignored for every other message.
 */
internal fun catalogUploadMessageText(
    context: Context,
    message: CatalogUploadMessage,
    retryAfterSeconds: Int?
): String = when (message) {
    CatalogUploadMessage.AUTH_REQUIRED -> context.getString(R.string.catalog_upload_auth_required)
    CatalogUploadMessage.AUTH_CHANGED -> context.getString(R.string.catalog_upload_auth_changed)
    CatalogUploadMessage.UNAUTHORIZED -> context.getString(R.string.catalog_upload_unauthorized)
    CatalogUploadMessage.FORBIDDEN -> context.getString(R.string.catalog_upload_forbidden)
    CatalogUploadMessage.INVALID_REQUEST -> context.getString(R.string.catalog_upload_invalid_request)
    CatalogUploadMessage.BUSY_OTHER_USER -> context.getString(R.string.catalog_upload_busy_other_user)
    CatalogUploadMessage.OPERATION_IN_PROGRESS -> context.getString(R.string.catalog_upload_operation_in_progress)
    CatalogUploadMessage.RUN_CONFLICT -> context.getString(R.string.catalog_upload_run_conflict)
    // A null, zero or negative retryAfterSeconds uses the generic text, so the user never sees a
    // wait of 0 seconds. A value of 30 goes into the formatted string as 30.
    CatalogUploadMessage.RATE_LIMITED -> if (retryAfterSeconds != null && retryAfterSeconds > 0) {
        context.getString(R.string.catalog_upload_rate_limited_with_seconds, retryAfterSeconds)
    } else {
        context.getString(R.string.catalog_upload_rate_limited)
    }
    CatalogUploadMessage.SERVER_ERROR -> context.getString(R.string.catalog_upload_server_error)
    CatalogUploadMessage.NETWORK_ERROR -> context.getString(R.string.catalog_upload_network_error)
    CatalogUploadMessage.INVALID_RESPONSE -> context.getString(R.string.catalog_upload_invalid_response)
    CatalogUploadMessage.NO_BROWSER -> context.getString(R.string.catalog_upload_no_browser)
    CatalogUploadMessage.LAUNCH_FAILED -> context.getString(R.string.catalog_upload_launch_failed)
    CatalogUploadMessage.RETURNED_NEW -> context.getString(R.string.catalog_upload_returned_new)
    CatalogUploadMessage.RETURNED_RESUMED -> context.getString(R.string.catalog_upload_returned_resumed)
    CatalogUploadMessage.RETURNED_PREVIEW -> context.getString(R.string.catalog_upload_returned_preview)
    CatalogUploadMessage.RETURNED_NEUTRAL -> context.getString(R.string.catalog_upload_returned_neutral)
}
