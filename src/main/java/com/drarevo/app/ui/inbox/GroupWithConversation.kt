package com.drarevo.app.ui.inbox

/** A group together with its conversation data, if any. */
data class GroupWithConversation(
    val jid: String,
    val name: String,
    val participantCount: Int,
    val conversationId: String?,
    val monitoringEnabled: Boolean,
    val gatewayId: String,
    val lastMessageAt: String? = null,
    val avatarUrl: String? = null,
)
