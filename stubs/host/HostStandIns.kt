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
}
