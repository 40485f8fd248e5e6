/*
 * Response pairing a GatewayInfo with its config text and qr string.
 */
package com.drarevo.app.data.api

data class WgConfigResponse(
    val gateway: GatewayInfo,
    val config: String,
    val qr: String
)
