package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

// ── Messages ────────────────────────────────────────────────────────────────

data class MessageDto(
    val id: String,
    @SerializedName("conversationId") val conversationId: String? = null,
    val direction: String,
    val text: String?,
    val textTranslated: String?,
    val sourceLang: String?,
    val sttText: String?,
    val mediaType: String?,
    val status: String?,
    val timestamp: String?,
    val senderName: String?,
    val reactions: Map<String, List<String>>? = null,
    val mediaUrl: String? = null,
    val mediaSize: Int? = null,
    val fileName: String? = null,
    @SerializedName("clientMsgId") val clientMsgId: String? = null,
    val mediaDuration: Int? = null,
    @SerializedName("catalog") val catalog: CatalogViewDto? = null
)
