/*
 * Delegates directly to the view model to reload every conversation.
 */
package com.drarevo.app.ui.inbox

internal class ReloadConversationsForData(private val model: InboxViewModel) {
    suspend operator fun invoke() {
        model.loadConversations()
    }
}
