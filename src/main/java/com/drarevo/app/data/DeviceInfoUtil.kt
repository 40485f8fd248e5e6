package com.drarevo.app.data

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Utilitário para obter informações do dispositivo.
 */
object DeviceInfoUtil {

    /**
     * Obtém o código do país de 2 letras ISO (BR, US, NG, etc.).
     *
     * Prioridade:
     * 1. Operadora celular (TelephonyManager.getNetworkCountryIso())
     * 2. Locale padrão do dispositivo
     * 3. "UNKNOWN" como fallback final
     *
     * @param context Context necessário para TelephonyManager
     * @return Código do país de 2 letras ISO, ou "UNKNOWN"
     */
    fun getCountryCode(context: Context): String {
        // 1. Tenta obter da operadora celular
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Uppercased so the carrier code matches the uppercase form of the locale branch.
        val networkCountry = telephonyManager?.networkCountryIso?.uppercase()
        // An empty carrier code, as when no network is registered, falls through to the locale.
        if (!networkCountry.isNullOrBlank()) {
            return networkCountry
        }

        // 2. Fallback: locale padrão do dispositivo
        val defaultLocale = Locale.getDefault()
        // A language-only locale such as "pt" has an empty country, so "UNKNOWN" is returned.
        return defaultLocale.country.uppercase().takeIf { it.isNotBlank() } ?: "UNKNOWN"
    }
}
