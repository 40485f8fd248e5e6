/*
 * Calls the view model's loadConversations to reload all conversations again.
 */
package com.drarevo.app.ui.inbox

internal class ReloadConversationsOnSocket(private val model: InboxViewModel) {
    suspend operator fun invoke() {
        model.loadConversations()
    }
}
