/*
 * Catalog draft approval body where editedText may be null and expectedActionRevision has no
 * default.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class ApproveCatalogDraftRequest(
    @SerializedName("editedText")             val editedText:             String? = null,
    @SerializedName("expectedActionRevision") val expectedActionRevision: Int
)
