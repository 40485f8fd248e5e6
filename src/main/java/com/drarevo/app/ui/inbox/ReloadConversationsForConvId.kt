/*
 * Ignores any conversation id and reloads the full conversation list.
 */
package com.drarevo.app.ui.inbox

internal class ReloadConversationsForConvId(private val model: InboxViewModel) {
    suspend operator fun invoke() {
        model.loadConversations()
    }
}
