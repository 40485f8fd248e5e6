package com.drarevo.app.data

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Utility for reading device information.
 */
object DeviceInfoUtil {

    /**
     * Gets the 2-letter ISO country code (BR, US, NG, etc.).
     *
     * Priority:
     * 1. Mobile carrier (TelephonyManager.getNetworkCountryIso())
     * 2. Default locale of the device
     * 3. "UNKNOWN" as the final fallback
     *
     * @param context Context needed for TelephonyManager
     * @return 2-letter ISO country code, or "UNKNOWN"
     */
    fun getCountryCode(context: Context): String {
        // 1. Try the mobile carrier
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Uppercased so the carrier code matches the uppercase form of the locale branch.
        val networkCountry = telephonyManager?.networkCountryIso?.uppercase()
        // An empty carrier code, as when no network is registered, falls through to the locale.
        if (!networkCountry.isNullOrBlank()) {
            return networkCountry
        }

        // 2. Fallback: default locale of the device
        val defaultLocale = Locale.getDefault()
        // A language-only locale such as "pt" has an empty country, so "UNKNOWN" is returned.
        return defaultLocale.country.uppercase().takeIf { it.isNotBlank() } ?: "UNKNOWN"
    }
}
