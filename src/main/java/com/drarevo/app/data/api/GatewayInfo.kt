/*
 * Holds a gateway record like Gateway but without a creation time. Its nullable network fields
 * have no defaults, so Kotlin callers must pass them explicitly.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class GatewayInfo(
    val id: String,
    val name: String,
    @SerializedName("wgPeerIp")
    val wgPeerIp: String?,
    @SerializedName("proxyHost")
    val proxyHost: String?,
    @SerializedName("proxyPort")
    val proxyPort: Int?,
    @SerializedName("isPrimary")
    val isPrimary: Boolean = false,
    val status: String
)
