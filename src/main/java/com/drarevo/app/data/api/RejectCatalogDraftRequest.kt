/*
 * Reject body whose expectedActionRevision stays null unless the caller passes a revision.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class RejectCatalogDraftRequest(
    @SerializedName("expectedActionRevision")
    val expectedActionRevision: Int? = null
)
