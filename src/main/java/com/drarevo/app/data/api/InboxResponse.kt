/*
 * Gson-mapped inbox reply: an optional primary gateway ID plus conversation items.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

data class InboxResponse(
    @SerializedName("primaryGatewayId")
    val primaryGatewayId: String?,
    val items: List<ConversationDto>
)
