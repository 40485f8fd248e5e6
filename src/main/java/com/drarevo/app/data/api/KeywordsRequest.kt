/*
 * Request body pairing a list of keyword strings with a flag that turns monitoring on or off.
 */
package com.drarevo.app.data.api

data class KeywordsRequest(
    val keywords: List<String>,
    val monitoringEnabled: Boolean
)
