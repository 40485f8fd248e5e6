package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

// ─── DTOs ────────────────────────────────────────────────────────────────────

data class ConversationDto(
    val id:                  String,
    val gatewayId:           String,
    val gatewayName:         String,
    val contact:             ContactDto?,
    val status:              String,
    val lastMessageAt:       String?,
    val lastMessagePreview:  String?,
    val unreadCount:         Int,
    val channel:             String,
    val isAiActive:          Boolean? = null,
    val isHandoffActive:     Boolean? = null,
    val aiMode:              String = "DEFAULT",
    val type:                String = "PERSONAL",
    val groupJid:            String? = null,
    val groupName:           String? = null,
    val avatarUrl:           String? = null,
    val keywords:            List<String> = emptyList(),
    val language:            String? = null,
    val monitoringEnabled:   Boolean = false,
    val isAutoTranslate:     Boolean = false,
    @SerializedName("isSecret")            val isSecret:           Boolean = false,
    // JSON field "lastMessage" mapped to lastMessageJson.
    @SerializedName("lastMessage") val lastMessageJson: LastMessageData? = null
)
