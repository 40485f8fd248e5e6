/*
 * Describes the last message of a conversation as read from JSON, with each property bound to its
 * JSON key through Gson's SerializedName.
 */
package com.drarevo.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so callers must handle any of them being
 * absent, such as a message with no text.
 */
data class LastMessageData(
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("direction")
    val direction: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("messageType")
    val messageType: String? = null,
    @SerializedName("reactionEmoji")
    val reactionEmoji: String? = null,
    @SerializedName("reactionTargetText")
    val reactionTargetText: String? = null,
    @SerializedName("mediaType")
    val mediaType: String? = null,
    @SerializedName("mediaUrl")
    val mediaUrl: String? = null,
    @SerializedName("mediaDuration")
    val mediaDuration: Int? = null,
    @SerializedName("timestamp")
    val timestamp: String? = null
)
