/*
 * Session status string reported for a single gateway, identified by gatewayId.
 */
package com.drarevo.app.data.api

data class WASessionStatus(
    val gatewayId : String,
    val status    : String
)
