/*
 * UI state for the catalog upload entry, holding only whether an open is in progress.
 */
package com.drarevo.app.ui.catalog

data class CatalogUploadUiState(
    val isOpening: Boolean = false,
)
