/*
 * Keeps the backend's contact names filled from the device phone book, through two entry points
 * that share one permission and token check. triggerPhoneBookSyncIfNeeded uploads the whole phone
 * book, but at most once per interval, tracked through prefs.phoneBookSyncedAt. topUpMissingNames
 * asks the backend which numbers lack a name and uploads only the matching entries, with no
 * interval. Both are suspend functions that catch every exception and only log it, so callers
 * never see a failure.
 */
package com.drarevo.app.util

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.PhoneBookContactDto
import com.drarevo.app.data.api.PhoneBookSyncRequest

/**
 * Sends the device phone book to the backend so that contacts without a name get one.
 * Both calls do nothing without READ_CONTACTS or without a signed-in user; failures are logged.
 */
object PhoneBookSyncManager {

    // A full sync runs at most once a day; the inbox's contacts observer zeroes phoneBookSyncedAt
    // to force the next one.
    private const val SYNC_INTERVAL_MS = 24 * 60 * 60 * 1000L

    suspend fun triggerPhoneBookSyncIfNeeded(app: DrarevoApp) {
        val token = authToken(app) ?: return
        val now = System.currentTimeMillis()
        // The interval is 86,400,000 ms. A sync done at time t makes every call before t + 24 h
        // return here.
        if (now - app.prefs.phoneBookSyncedAt < SYNC_INTERVAL_MS) return
        try {
            val entries = PhoneBookReader.readContacts(app)
            if (entries.isNotEmpty()) {
                val response = app.api.phoneBookSync("Bearer $token", PhoneBookSyncRequest(entries.map { it.toDto() }))
                Log.d("PhoneBookSync", "synced ${entries.size} entries, updated=${response.updated}")
            }
            // Reached even when the phone book is empty, so an empty book also waits a full
            // interval. A thrown exception skips this line, so the next call retries.
            app.prefs.phoneBookSyncedAt = now
        } catch (e: Exception) {
            Log.w("PhoneBookSync", "phone book sync failed: ${e.message}")
        }
    }

    /** Sends only the phone-book entries whose numbers the backend lists as lacking a name. */
    suspend fun topUpMissingNames(app: DrarevoApp) {
        val token = authToken(app) ?: return
        try {
            // Numbers are compared by digits only. A listed "+12 34" and a phone-book "12-34" both
            // become "1234" and match.
            val missing = app.api.getContactsMissingNames("Bearer $token").map { it.filter(Char::isDigit) }.toSet()
            if (missing.isEmpty()) return
            // A phone-book entry is kept only when its digits equal a listed number, so numbers
            // the phone book lacks are simply not sent.
            val found = PhoneBookReader.readContacts(app).filter { it.phone.filter(Char::isDigit) in missing }
            if (found.isNotEmpty()) {
                app.api.phoneBookSync("Bearer $token", PhoneBookSyncRequest(found.map { it.toDto() }))
            }
        } catch (e: Exception) {
            Log.w("PhoneBookSync", "missing-names top-up failed: ${e.message}")
        }
    }

    private fun authToken(app: DrarevoApp): String? {
        // Returns null without READ_CONTACTS. With the permission it returns the stored token,
        // which is itself null when no user is signed in.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        return app.prefs.jwtToken
    }

    private fun PhoneBookEntry.toDto() = PhoneBookContactDto(phone, name)
}
