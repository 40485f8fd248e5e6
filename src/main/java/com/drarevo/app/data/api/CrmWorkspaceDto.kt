/*
 * Workspace record with a required id and a name that defaults to null.
 */
package com.drarevo.app.data.api

data class CrmWorkspaceDto(
    val id: String,
    val name: String? = null
)
