/*
 * Request body carrying the locale used when starting a catalog upload.
 */
package com.drarevo.app.data.api

data class InitCatalogUploadRequest(
    val locale: String
)
