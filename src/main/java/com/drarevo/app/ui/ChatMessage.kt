package com.drarevo.app.ui

/**
 * A single message in a chat conversation.
 *
 * @param role Who sent the message.
 * @param content The message text.
 */
data class ChatMessage(val role: String, val content: String)
