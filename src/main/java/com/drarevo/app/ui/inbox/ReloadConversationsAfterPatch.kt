/*
 * Reloads the entire conversation list through the view model's loadConversations.
 */
package com.drarevo.app.ui.inbox

internal class ReloadConversationsAfterPatch(private val model: InboxViewModel) {
    suspend operator fun invoke() {
        model.loadConversations()
    }
}
