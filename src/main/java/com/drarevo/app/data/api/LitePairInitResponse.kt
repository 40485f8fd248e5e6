/*
 * Response holding one value, pairUrl, the URL string returned when pairing starts.
 */
package com.drarevo.app.data.api

data class LitePairInitResponse(
    val pairUrl: String
)
