package com.drarevo.app.ui.catalog

/**
 * 30 * 1000L = 30000 ms, and the L suffix makes the product Long.
 */
const val PRICE_UPLOAD_URL_EXPIRY_SAFETY_MS: Long = 30 * 1000L
private const val CATALOG_UPLOAD_DEFAULT_LOCALE = "en"
internal val CATALOG_UPLOAD_SUPPORTED_LOCALES: Set<String> = setOf(
    "ru", "en", "kk", "de", "fr", "es", "ar", "tr", "zh", "hi", "ja", "ko", "pt", "uz"
)
