/*
 * Waits 400 ms, then requests READ_CONTACTS through the activity's launcher; if the coroutine is
 * cancelled during the wait, no request is made.
 */
package com.drarevo.app

import android.Manifest
import kotlinx.coroutines.delay

internal suspend fun launchContactsPermissionAfterDelay(activity: MainActivity) {
    delay(400)
    activity.requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
}
