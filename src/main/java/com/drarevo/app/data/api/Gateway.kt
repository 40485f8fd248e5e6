/*
 * Holds one gateway record in which only id, name and status lack defaults, while the peer IP,
 * proxy endpoint and creation time are nullable and isPrimary is false unless set.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class Gateway(
    val id: String,
    val name: String,
    val status: String,
    @SerializedName("wgPeerIp")
    val wgPeerIp: String? = null,
    @SerializedName("proxyHost")
    val proxyHost: String? = null,
    @SerializedName("proxyPort")
    val proxyPort: Int? = null,
    @SerializedName("isPrimary")
    val isPrimary: Boolean = false,
    @SerializedName("createdAt")
    val createdAt: String? = null
)
