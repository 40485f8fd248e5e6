/*
 * Converts API conversation and message DTOs into Room entities and fills missing fields with
 * defaults. During conversion, toFullUrl turns media and avatar paths into absolute URLs, and Gson
 * serializes nested objects to JSON strings. getCatalogView reads a stored message's catalog JSON
 * back into a DTO.
 */
package com.drarevo.app.data

import com.google.gson.Gson
import com.drarevo.app.DrarevoApp
import com.drarevo.app.data.api.CatalogViewDto
import com.drarevo.app.data.api.ConversationDto
import com.drarevo.app.data.api.MessageDto
import com.drarevo.app.data.local.entity.ConversationEntity
import com.drarevo.app.data.local.entity.MessageEntity

/**
 * Extension functions to convert DTOs (API) ↔ Entities (Room).
 *
 * Relative media URLs (images, videos, audio, documents, avatars) are
 * normalized here to an ABSOLUTE URL before they are stored.
 */
fun String?.toFullUrl(): String? = when {
    // Null, empty and whitespace-only input yields null, which lets callers chain fallbacks with
    // ?:.
    this.isNullOrBlank() -> null
    // Values starting with "http" (including "https") pass through unchanged. Other paths get
    // exactly one leading slash, so "img/a.png" becomes STATIC_BASE_URL + "/img/a.png".
    this.startsWith("http") -> this
    else -> DrarevoApp.STATIC_BASE_URL + if (this.startsWith("/")) this else "/$this"
}

/**
 * Throws IllegalStateException on a null id. The gateway name falls back to the gateway id, the
 * contact avatar falls back to the conversation avatar, and keywords are stored comma-joined.
 */
fun ConversationDto.toEntity(): ConversationEntity = ConversationEntity(
    id = id ?: throw IllegalStateException("conversation id is null"),
    gatewayId = gatewayId ?: "",
    gatewayName = gatewayName ?: gatewayId ?: "",
    contactId = contact?.id,
    contactPhone = contact?.phone,
    contactName = contact?.name ?: contact?.pushName,
    contactAvatarUrl = contact?.avatarUrl.toFullUrl() ?: avatarUrl.toFullUrl(),
    contactLanguage = contact?.language,
    conversationLanguage = language,
    status = status ?: "OPEN",
    lastMessageAt = lastMessageAt,
    lastMessagePreview = lastMessagePreview,
    unreadCount = unreadCount,
    channel = channel ?: "WHATSAPP",
    isAiActive = isAiActive ?: false,
    isHandoffActive = isHandoffActive ?: false,
    aiMode = aiMode,
    type = type,
    groupJid = groupJid,
    groupName = groupName,
    keywords = keywords.joinToString(","),
    monitoringEnabled = monitoringEnabled,
    isAutoTranslate = isAutoTranslate,
    lastMessageJson = lastMessageJson?.let { Gson().toJson(it) },
    isSecret = isSecret,
)

/**
 * Throws on a null id, and the conversation id comes from the caller. A missing timestamp is
 * stored as an empty string.
 */
fun MessageDto.toEntity(convId: String): MessageEntity = MessageEntity(
    id = id ?: throw IllegalStateException("message id is null"),
    conversationId = convId,
    direction = direction ?: "IN",
    text = text,
    textTranslated = textTranslated,
    sourceLang = sourceLang,
    sttText = sttText,
    mediaType = mediaType,
    status = status ?: "SENT",
    timestamp = timestamp ?: "",
    senderName = senderName,
    reactions = reactions?.let { Gson().toJson(it) },
    mediaUrl = mediaUrl.toFullUrl(),
    mediaSize = mediaSize,
    fileName = fileName,
    clientMsgId = clientMsgId,
    mediaDuration = mediaDuration,
    catalogMetaJson = catalog?.let { Gson().toJson(it) },
)


/**
 * Returns null when nothing is stored or when parsing throws, so malformed JSON reads as no
 * catalog.
 */
fun MessageEntity.getCatalogView(gson: Gson = Gson()): CatalogViewDto? {
    if (catalogMetaJson.isNullOrBlank()) return null
    return try {
        gson.fromJson(catalogMetaJson, CatalogViewDto::class.java)
    } catch (e: Exception) {
        null
    }
}
