/*
 * Carries one required stage string; unlike the other update requests, nothing here is optional.
 */
package com.drarevo.app.data.api

data class UpdateDealStageRequest(
    val stage: String
)
