/*
 * Pairs a deal id with its stage string; both are required.
 */
package com.drarevo.app.data.api

data class DealDto(
    val id: String,
    val stage: String
)
