// The one harness that tests and the start command (stubs/StartApp.kt) use to put the stand-ins for
// outside hosts in place before the app starts:
//   * FakeAndroidKeyStore: the device keystore behind EncryptedSharedPreferences;
//   * StandInBackend (stubs/backend): the app's backend; start() sets the system property
//     drarevo.backend, which DrarevoApp.BASE_URL / STATIC_BASE_URL read.
// Call start() before Robolectric creates the application (from @BeforeClass): DrarevoApp.onCreate
// already builds the Retrofit client on the backend's address.
// The app's start needs no FirebaseApp: FCM is reached only through MainViewModel.registerFcmToken /
// forceRefreshFcmToken, whose token fetch gives null without Firebase.
package com.drarevo.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.shadows.ShadowContentResolver

object HostStandIns {
    fun start(): StandInBackend {
        FakeAndroidKeyStore.install()
        return StandInBackend().also { it.start() }
    }

    /**
     * Call before each test that starts an activity. Robolectric gives every test a new
     * Application, but lifecycle keeps the first one in AndroidViewModelFactory's static instance,
     * so `by viewModels()` would build AndroidViewModels on an earlier test's DrarevoApp (its
     * prefs, its api). A device has one Application per process, so this concerns the host only.
     */
    fun forgetEarlierApplication() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** The device's contacts provider, holding these (name, number) rows, as the app's phone-book reads query it. */
    fun phoneBook(vararg rows: Pair<String, String>) =
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Projection, selection, arguments and sort order are all ignored: every query gets
            // every row with just the name and number columns, unlike the contacts provider, which
            // filters and sorts.
            override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
                MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        })
}
